package executors;

// The first shared instance that SingletonProvider hands out; kind tells the merged roles apart.
public final class FirstSingleton {
    public static volatile FirstSingleton instance;
    public final int kind;

    public FirstSingleton(int kind) {
        this.kind = kind;
    }
}
