package selection;

// The parameters a track selection was made under.
public class SelectionParameters {
    public SelectionParameters() {
    }
}
