package unnamed;

public final class ProviderPair {
    public final ResultCallback left;
    public final ResultContract right;

    public ProviderPair(ResultContract first, ResultCallback second) {
        // These calls throw NullPointerException early, so neither field can ever hold null.
        second.getClass();
        first.getClass();
        this.left = second;
        this.right = first;
    }
}
