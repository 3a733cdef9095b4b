package jp.co.daldaro.AnKShogi.touch;

import java.util.ArrayList;

/**
 * Observers join and leave only through BoardObserver.subscribe and unsubscribe, which keep the
 * list and each observer's back reference in step.
 */
public class BoardObservable {
    public ArrayList<BoardObserver> observers = new ArrayList<>();

    public void notifyObservers() {
        // Indexed loop re-reads size each pass, so an observer unsubscribing inside onNotified
        // shifts the list and the next observer may be skipped.
        for (int i = 0; i < this.observers.size(); i++) {
            this.observers.get(i).onNotified();
        }
    }

    public void addObserver(BoardObserver observer) {
        observer.subscribe(this);
    }

    public void removeObserver(BoardObserver observer) {
        observer.unsubscribe();
    }
}
