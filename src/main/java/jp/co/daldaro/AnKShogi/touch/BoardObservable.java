package jp.co.daldaro.AnKShogi.touch;

import java.util.ArrayList;

/**
 * Observers join and leave only through BoardObserver.subscribe and unsubscribe, which keep the
 * list and each observer's back reference in step.
 */
public class BoardObservable {
    public ArrayList<BoardObserver> observers = new ArrayList<>();

    public void notifyObservers() {
        // A copy is walked, so an observer unsubscribing inside onNotified skips no other.
        for (BoardObserver observer : this.observers.toArray(new BoardObserver[0])) {
            observer.onNotified();
        }
    }

    public void addObserver(BoardObserver observer) {
        observer.subscribe(this);
    }

    public void removeObserver(BoardObserver observer) {
        observer.unsubscribe();
    }
}
