/*
 * Lets each observer belong to at most one subject: subscribe first leaves any earlier subject,
 * then joins the new one's list, holding it only weakly so the observer alone never keeps it
 * alive.
 */
package jp.co.daldaro.AnKShogi.touch;

import java.lang.ref.WeakReference;

public abstract class BoardObserver {
    private WeakReference<BoardObservable> subjectRef = null;

    public abstract void onNotified();

    public void unsubscribe() {
        if (this.subjectRef != null) {
            BoardObservable subject = this.subjectRef.get();
            if (subject != null) {
                subject.observers.remove(this);
            }
            this.subjectRef = null;
        }
    }

    public void subscribe(BoardObservable subject) {
        unsubscribe();
        subject.observers.add(this);
        this.subjectRef = new WeakReference<>(subject);
    }
}
