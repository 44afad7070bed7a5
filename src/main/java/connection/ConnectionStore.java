package connection;

/** Connection state kept by ConnectionSettings; the current code keeps nothing in it yet. */
public class ConnectionStore {
}
