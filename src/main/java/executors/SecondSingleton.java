package executors;

// The second shared instance that SingletonProvider hands out.
public final class SecondSingleton {
    public static volatile SecondSingleton instance;

    public SecondSingleton() {
    }
}
