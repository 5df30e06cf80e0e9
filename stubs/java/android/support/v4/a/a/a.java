// Stand-in: ActivityCompat's permission-result callback type under the shortened name SplashActivity
// uses. support-v4 19.1.0 predates runtime permissions and lacks this type; nothing here implements it.
package android.support.v4.a.a;

public interface a {
}
