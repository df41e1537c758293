// Stand-in for Play-services' compact set: a Set backed by the framework's android.util.ArraySet.
package com.google.android.gms.common.util;

import android.util.ArraySet;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class a_2<E> extends AbstractSet<E> {
	private final ArraySet<E> set;

	public a_2(int capacity) {
		set = new ArraySet<E>(capacity);
	}

	public a_2(Collection<? extends E> elements) {
		set = new ArraySet<E>(elements);
	}

	@Override
	public boolean add(E element) {
		return set.add(element);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
