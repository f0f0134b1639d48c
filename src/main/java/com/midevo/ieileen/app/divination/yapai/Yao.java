/*
 * Scores a group of two or three tiles: two identical tiles score 3, three tiles showing every
 * value 1 to 6 score 6, other three-tile groups go through the face tally in getSampleScore, and
 * anything unmatched scores 0.
 */
package com.midevo.ieileen.app.divination.yapai;

import java.util.ArrayList;
import java.util.List;

public class Yao{
	
	private List<Pai> pais;

	public Yao(List<Pai> pais) {
		super();
		this.pais = pais;
	}
	
	public int getScore(){
		if (pais.size() == 2) {
			if(pais.get(0).equalsTo(pais.get(1))) {
				return 3;
			}
		} else if(pais.size() == 3) {
			if(isDifference()) {
				return 6;
			} else {
				int scroes = getSampleScore();
				if(scroes != -1) {
					return scroes;
				}
			}
		}
		return 0;
	}
	
	/**
	 * True when each value 1 through 6 appears on some face; with three tiles' six faces this
	 * means each value shows exactly once.
	 */
	private boolean isDifference(){
		boolean is = true;
		for (int i = 1; i <= 6; i++) {
			boolean find = false;
			for (int j = 0; j < pais.size(); j++) {
				if(pais.get(j).getPoints()[0] == i || pais.get(j).getPoints()[1] == i) {
					find = true;
					break;
				}
			}
			if(find == false) {
				return false;
			}
		}
		return is;
	}
	
	/**
	 * Tallies each value 1..6 over all faces and stops at the first decisive rule, returning -1
	 * when none fits; for [2,2],[2,1],[2,1] value 2 counts 4 and the remaining faces sum to 2,
	 * giving 4.
	 */
	private int getSampleScore() {
		int scroes = -1;
		boolean checkIsFenXiang = false;
		List<Integer> twiceCountPoint = new ArrayList<Integer>();
		loop :for (int i = 1; i <= 6; i++) {
			int count = 0;
			for (int j = 0; j < pais.size(); j++) {
				count += pais.get(j).containPoint(i);
			}
			if(count >= 5) {
				scroes = 5;
				break loop;
			} else if(count == 4) {
				int expectSum = 0;
				for (int j = 0; j < pais.size(); j++) {
					expectSum += pais.get(j).getExpectionPointSum(i);
				}
				if(expectSum == i) {
					scroes = 4;
					break loop;
				} else {
					expectSum = 0;
					for (int j = 0; j < pais.size(); j++) {
						expectSum += pais.get(j).getExpectionPointSum(i);
					}
					if(expectSum + i >= 14) {
						scroes = 1;
						break loop;
					}
				}
			} else if(count == 3) {
				// The second value seen three times scores 3; the first only records a possible 1
				// when its remaining faces sum to at least 14, and scanning goes on.
				if(checkIsFenXiang) {
					scroes = 3;
					break loop;
				} else {
					checkIsFenXiang = true;
					int expectSum = 0;
					for (int j = 0; j < pais.size(); j++) {
						expectSum += pais.get(j).getExpectionPointSum(i);
					}
					if(expectSum >= 14) {
						scroes = 1;
					}
				}
			} else if(count == 2){
				twiceCountPoint.add(i);
			}
		}
		// Three values each seen exactly twice, collected in ascending order, score 3 only for the
		// sets 1-2-3, 4-5-6 or 2-3-6.
		if(twiceCountPoint.size() == 3) {
			if(twiceCountPoint.get(0) == 1 && 
					twiceCountPoint.get(1) == 2 &&
							twiceCountPoint.get(2) == 3) {
				scroes = 3;
			} else if(twiceCountPoint.get(0) == 4 && 
					twiceCountPoint.get(1) == 5 &&
							twiceCountPoint.get(2) == 6) {
				scroes = 3;
			} else if(twiceCountPoint.get(0) == 2 && 
					twiceCountPoint.get(1) == 3 &&
							twiceCountPoint.get(2) == 6) {
				scroes = 3;
			}
		}
		return scroes;
	}

	public List<Pai> getPais() {
		return pais;
	}

	public void setPais(List<Pai> pais) {
		this.pais = pais;
	}
}
