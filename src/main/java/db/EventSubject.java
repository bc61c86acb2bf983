package db;

import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Lifecycle events of a component: subscribers get the latest event, then each new one.
 */
public final class EventSubject extends Observable<ActivityEvent> {
  private final BehaviorSubject<ActivityEvent> subject = BehaviorSubject.create();

  public static EventSubject create() {
    return new EventSubject();
  }

  public void emit(ActivityEvent event) {
    subject.onNext(event);
  }

  @Override
  protected void subscribeActual(Observer<? super ActivityEvent> observer) {
    subject.subscribe(observer);
  }
}
