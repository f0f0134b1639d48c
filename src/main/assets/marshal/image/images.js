{
 "specialPages": [
  {
   "imgId": 1,
   "after": 77,
   "afterEn": 62,
   "text": "河边的老房子",
   "enText": "The old house by the river",
   "img": {
    "img_filename": "house.png"
   }
  }
 ]
}
