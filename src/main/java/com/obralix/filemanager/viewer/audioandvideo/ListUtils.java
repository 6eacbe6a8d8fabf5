/*
 * Shuffles a list in place; a non-negative keepingIndex pulls that element out, shuffles the rest
 * and puts it first.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import java.util.Collections;
import java.util.List;

public class ListUtils {
	public static <T> void shuffleKeepingIndex(List<T> list, int keepingIndex) {
		if (list.isEmpty()) {
			return;
		}

		if (keepingIndex >= 0) {
			T t = list.remove(keepingIndex);
			Collections.shuffle(list);
			list.add(0, t);
		} else {
			Collections.shuffle(list);
		}

	}
}
