/*
 * Makes MixinClassLoader the thread's context class loader as soon as a JUnit launcher session
 * opens.
 */
package standin;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
public class MixinSessionListener implements LauncherSessionListener {
  @Override public void launcherSessionOpened(LauncherSession session) {
    Thread.currentThread().setContextClassLoader(MixinClassLoader.get());
  }
}
