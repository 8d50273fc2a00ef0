package eu.ixtetro.NativeMedAbbrev;

/**
 * Three values held together, for example a search's mode, phrase and result in LastSearchCache.
 */
public class Triple<F, S, T> {

    /**
     * There is no constructor, so every field is null until its setter is called.
     */
    private F first;
    private S second;
    private T third;

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    public T getThird() {
        return third;
    }

    public void setThird(T third) {
        this.third = third;
    }
}
