// Stand-in: ActivityCompat's permission-request hook under the shortened name SplashActivity uses.
// support-v4 19.1.0 predates runtime permissions and lacks this type; nothing here implements it.
package android.support.v4.a.b;

public interface a {
    void a();
}
