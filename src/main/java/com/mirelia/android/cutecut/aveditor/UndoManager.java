/*
 * Keeps a last-in, first-out stack of undo strings: addUndo pushes one, undo pops the most recent
 * or returns null when empty, and resetUndo clears them all.
 */
package com.mirelia.android.cutecut.aveditor;

import java.util.ArrayList;

public class UndoManager {
	private ArrayList<String> undoList;

	UndoManager() {
		undoList = new ArrayList<String>(8);
	}

	boolean canUndo() {
		return undoList.size() > 0;
	}

	int undoCount() {
		return undoList.size();
	}

	String undo() {
		String undo = null;
		if (undoList.size() > 0) {
			undo = undoList.get(undoList.size()-1);
			undoList.remove(undoList.size()-1);
		}
		return undo;
	}

	void addUndo(String undo) {
		undoList.add(undo);
	}

	void resetUndo() {
		undoList.clear();
	}

}
