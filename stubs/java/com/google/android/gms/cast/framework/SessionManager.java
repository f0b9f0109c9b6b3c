/*
 * Stand-in for the Cast framework's SessionManager. There is no device to discover: a run starts
 * a session with startSession(), as if a Chromecast had connected, and ends it with
 * endCurrentSession().
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only the starting, started, ending and ended callbacks fire; the SDK's resume, suspend and
 * failure callbacks never happen here.
 */
public class SessionManager {

    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession currentSession;

    @SuppressWarnings("unchecked")
    public void addSessionManagerListener(SessionManagerListener<? extends Session> listener) {
        listeners.add((SessionManagerListener<Session>) listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<? extends Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public CastSession startSession() {
        CastSession session = new CastSession(UUID.randomUUID().toString());
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) {
            l.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) {
            l.onSessionStarted(session, session.getSessionId());
        }
        return session;
    }

    /**
     * stopCasting is ignored here; the SDK uses it to decide whether the receiver application is
     * stopped.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) {
            l.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) {
            l.onSessionEnded(session, 0);
        }
    }
}
