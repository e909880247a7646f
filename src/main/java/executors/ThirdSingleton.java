package executors;

// The third shared instance that SingletonProvider hands out; kind tells the merged roles apart.
public final class ThirdSingleton {
    public static volatile ThirdSingleton instance;
    public final int kind;

    public ThirdSingleton(int kind) {
        this.kind = kind;
    }
}
