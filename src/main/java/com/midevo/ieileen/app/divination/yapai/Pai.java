/*
 * Holds a tile as an ordered pair of pip values, top then bottom, and gives the counts and sums
 * over them that scoring uses.
 */
package com.midevo.ieileen.app.divination.yapai;

public class Pai{
	 
	private boolean isOpened;
	
	public boolean isOpened() {
		return isOpened;
	}

	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public Pai(int point1, int point2) {
		points[0] = point1;
		points[1] = point2;
	}
	
	public boolean equalsTo(Pai pai) {
		return points[0] == pai.points[0] && points[1] == pai.points[1];
	}
	
	/**
	 * Returns how many faces equal point, so 0, 1 or 2; a [4,4] tile with point 4 gives 2.
	 */
	public int containPoint(int point) {
		int count = 0;
		if(points[0] == point) {
			count++;
		}
		if(points[1] == point) {
			count++;
		}
		return count;
	}
	
	/**
	 * Sums only the faces that differ from point: [3,5] with 3 gives 5, while [3,3] with 3 gives
	 * 0.
	 */
	public int getExpectionPointSum(int point){
		int sum = 0;
		if (points[0] != point) {
			sum += points[0];
		}
		if(points[1] != point){
			sum += points[1];
		}
		return sum;
	}

	/**
	 * points[0]为上点数,points[1]为下点数
	 */
	private int[] points = new int[2];

	public int[] getPoints() {
		return points;
	}

	public int getTop() {
		return points[0];
	}

	public int getBottom() {
		return points[1];
	}

	public void setPoints(int[] points) {
		this.points = points;
	}	
	
	@Override
	public String toString() {
		return "\"[" + points[0] + "," + points[1] + "]\"";
	}
}
