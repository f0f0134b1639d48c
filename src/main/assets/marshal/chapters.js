{
 "chapter": [
  {
   "title": "第一章",
   "charStart": 0,
   "charEnd": 78,
   "charEnStart": 0,
   "charEnEnd": 63,
   "imgStart": 1,
   "imgEnd": 2
  },
  {
   "title": "第二章",
   "charStart": 78,
   "charEnd": 150,
   "charEnStart": 63,
   "charEnEnd": 116,
   "imgStart": 2,
   "imgEnd": 2
  },
  {
   "title": "第三章",
   "charStart": 150,
   "charEnd": 214,
   "charEnStart": 116,
   "charEnEnd": 172,
   "imgStart": 2,
   "imgEnd": 2
  }
 ],
 "analysisParts": [
  {
   "title": "赏析",
   "charStart": 10000,
   "charEnd": 10142
  }
 ]
}
