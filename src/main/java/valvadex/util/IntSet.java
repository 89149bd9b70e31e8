package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private HashSet<Integer> set = new HashSet<Integer>();

	public void put(int value) {
		set.add(value);
	}

	public boolean contains(int value) {
		return set.contains(value);
	}

	public int size() {
		return set.size();
	}
}
