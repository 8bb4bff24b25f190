/*
 * Holds two values as one immutable key. Equality and hash both follow the values in order, so
 * of(1, 2) differs from of(2, 1).
 */
package fr.veldafen.tools.lang;

import java.util.Objects;

/**
 * An immutable pair of two values, usable as a map key.
 */
public final class NsPair<A, B> {

	private final A first;
	private final B second;

	private NsPair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> NsPair<A, B> of(A first, B second) {
		return new NsPair<A, B>(first, second);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NsPair)) {
			return false;
		}
		NsPair<?, ?> other = (NsPair<?, ?>) o;
		// Objects.equals lets either value be null, so of(null, null) equals another of(null,
		// null).
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
