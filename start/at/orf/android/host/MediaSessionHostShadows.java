/*
 * Routes media-session traffic between a MediaController and a MediaSession in the same process by
 * shadowing both classes, with three static maps as the only link between them. A session becomes
 * reachable once its callback is set, which enters its token in sessions; a controller constructed
 * later for that same token object then swaps its session binder for a proxy. The proxy keeps each
 * controller callback in listeners and turns matching controller calls into calls on the session's
 * callback stub. The session shadow pushes events and metadata through those listeners, and
 * metadata also keeps the latest value for getMetadata.
 */
package at.orf.android.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for system_server's part of media sessions, which Robolectric leaves out: a framework
 * MediaController's commands and transport controls reach its MediaSession's callback, and the
 * session's events and metadata reach the controllers.
 */
public class MediaSessionHostShadows {
  /**
   * Keyed by identity, so a lookup finds a session only with the very Token object the session
   * returned, not an equal copy. No code here removes a session key from any of the three maps.
   */
  static final Map<Object, MediaSession> sessions = new java.util.IdentityHashMap<>();  // session token -> session
  static final Map<MediaSession, List<ISessionControllerCallback>> listeners = new HashMap<>();
  static final Map<MediaSession, MediaMetadata> metadata = new HashMap<>();

  /**
   * Reads a field declared on the object's own runtime class only; a field inherited from a
   * superclass is not found and throws NoSuchFieldException.
   */
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o);
  }

  @Implements(MediaSession.class)
  public static class Session extends ShadowMediaSession {
    @RealObject MediaSession real;

    @ForType(MediaSession.class)
    interface SessionReflector {
      @Direct void setCallback(MediaSession.Callback callback, android.os.Handler handler);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, android.os.Handler handler) {
      // The session is entered before delegating, so any controller constructed afterwards for
      // this token gets the proxy; one constructed before this call keeps plain Robolectric
      // behaviour.
      sessions.put(real.getSessionToken(), real);
      // @Direct runs the framework's own setCallback rather than this shadow again, so the
      // callback and handler are still installed on the real session.
      reflector(SessionReflector.class, real).setCallback(callback, handler);
    }

    @Implementation
    protected void sendSessionEvent(String event, Bundle extras) {
      // Iterates a copy so a callback that registers or unregisters a controller while an event is
      // delivered cannot disturb the loop; a session with no controllers delivers nothing. Checked
      // exceptions from the binder interface are rethrown unchecked.
      for (ISessionControllerCallback cb : new ArrayList<>(listeners.getOrDefault(real, new ArrayList<>()))) {
        try { cb.onEvent(event, extras); } catch (Exception e) { throw new RuntimeException(e); }
      }
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) {
      // Stored before notifying, so a controller that calls getMetadata from inside
      // onMetadataChanged already sees the new value.
      metadata.put(real, value);
      for (ISessionControllerCallback cb : new ArrayList<>(listeners.getOrDefault(real, new ArrayList<>()))) {
        try { cb.onMetadataChanged(value); } catch (Exception e) { throw new RuntimeException(e); }
      }
    }
  }

  @Implements(MediaController.class)
  public static class Controller extends ShadowMediaController {
    @RealObject MediaController real;

    @Override @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
      super.__constructor__(context, token);
      try {
        // Until the session's setCallback has run there is no entry for this token, and the
        // controller is left as Robolectric built it.
        MediaSession session = sessions.get(token);
        if (session == null) return;
        // Calls matched by the proxy below are invoked on this ISessionCallback, read from the
        // session's private field.
        ISessionCallback sessionCb = (ISessionCallback) field(session, "mCbStub");
        Field binderField = MediaController.class.getDeclaredField("mSessionBinder");
        binderField.setAccessible(true);
        // The controller's own binder stays as the fallback for every call the proxy does not
        // handle.
        ISessionController original = (ISessionController) binderField.get(real);
        binderField.set(real, Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
            new Class<?>[] {ISessionController.class}, (proxy, m, args) -> {
              String name = m.getName();
              if (name.equals("registerCallback")) {
                // The second argument is the callback; it is appended on every call, so
                // registering the same callback twice delivers each event to it twice.
                listeners.computeIfAbsent(session, s -> new ArrayList<>()).add((ISessionControllerCallback) args[1]);
                return null;
              }
              if (name.equals("unregisterCallback")) {
                listeners.getOrDefault(session, new ArrayList<>()).remove(args[0]);
                return null;
              }
              // Maps the controller call to a callback name: sendCommand to onCommand,
              // skipToQueueItem to onSkipToTrack, and otherwise "on" plus the capitalized name, so
              // seekTo becomes onSeekTo.
              String target = name.equals("sendCommand") ? "onCommand" : name.equals("skipToQueueItem") ? "onSkipToTrack"
                  : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
              for (Method cm : ISessionCallback.class.getMethods()) {
                // The callback form takes the caller's package, then pid and uid, then the rest:
                // seekTo(pkg, 5000) has 2 arguments and matches onSeekTo with 4, called as (pkg,
                // pid, uid, 5000).
                if (cm.getName().equals(target) && args != null && cm.getParameterCount() == args.length + 2) {
                  Object[] full = new Object[args.length + 2];
                  full[0] = args[0]; full[1] = Process.myPid(); full[2] = Process.myUid();
                  System.arraycopy(args, 1, full, 3, args.length - 1);
                  return cm.invoke(sessionCb, full);
                }
              }
              // Calls with no matching callback method, including every call with no arguments,
              // reach the original binder.
              return m.invoke(original, args);
            }));
      } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override @Implementation
    protected MediaMetadata getMetadata() {
      MediaSession session = sessions.get(real.getSessionToken());
      // For a wired session this is the last value passed to setMetadata, or null before any was
      // set.
      return session != null ? metadata.get(session) : super.getMetadata();
    }
  }
}
