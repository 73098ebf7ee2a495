package SytaTra;

/**
 * Par de valores devolvido por readXmlFromStringStatusPair: first é o xMotivo, second o cStat.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
