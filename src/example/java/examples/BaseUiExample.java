/*
 * Builds views of the base UI library inside Robolectric and prints what they show, in four steps
 * that share the application context and one LayoutInflater. The empty and fail layouts are
 * inflated and given texts taken from the first two arguments. The list layout gets a Words
 * adapter in each RecyclerView and is measured and laid out so that its rows have positions. An
 * ExampleService is driven through create, startCommand and destroy while its lifecycle events are
 * collected. Each widget set is then written to the HomeWidgetPreferences file before a fresh
 * widget is created, and ClipRecordingCanvas lets the printout tell whether the picture was
 * clipped to a non-rectangular path.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draretra.base.frame.service.BaseService;
import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;
import com.draretra.hellowords.HelloWordsWidgetProvider;
import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyCanvas;

import res.R;

/**
 * The base UI library at work: inflates the empty and fail layouts and a list laid out by the
 * layout managers named in XML, and prints what they show; starts a service of the library and
 * prints what it does. Then, doing the launcher's part, adds the home-screen widget for each set of
 * the app's widget preferences and prints what it shows.
 * Usage: BaseUiExample [empty tips] [fail text] [CHECKED:DAYS:MESSAGE[:IMAGE_INDEX] …], e.g.
 * true:16:Keep going: false:4:Come back:3 (without sets, two of the example's own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseUiExample.ClipRecordingCanvas.class)
public class BaseUiExample {
  public static void main(String[] args) {
    Host.run(BaseUiExample.class, args);
  }

  @Test
  public void run() {
    String[] args = Host.args();
    Context context = RuntimeEnvironment.getApplication();
    LayoutInflater inflater = LayoutInflater.from(context);

    DefaultEmptyLayout empty = (DefaultEmptyLayout) inflater.inflate(R.layout.default_empty_layout, null);
    // Without arguments the built-in tip text is used; an empty first argument sets an empty tip.
    empty.setEmptyTips(args.length > 0 ? args[0] : "No words saved yet");
    System.out.println("empty layout: tips=\"" + empty.emptyTips.getText() + "\" button=\""
        + ((TextView) empty.getRefreshBtn()).getText() + "\" image="
        + context.getResources().getResourceEntryName(R.drawable.empty_image));

    DefaultFailLayout fail = (DefaultFailLayout) inflater.inflate(R.layout.default_fail_layout, null);
    fail.setFailText(args.length > 1 ? args[1] : "Network error, try again");
    System.out.println("fail layout: text=\"" + fail.failText.getText() + "\" button=\""
        + ((TextView) fail.getRefreshBtn()).getText() + "\" reload layout="
        + context.getResources().getResourceEntryName(fail.getReloadLayout().getId()));

    View lists = inflater.inflate(R.layout.recycler_list, null);
    RecyclerView linear = lists.findViewById(R.id.linear_list);
    RecyclerView grid = lists.findViewById(R.id.grid_list);
    linear.setAdapter(new Words());
    grid.setAdapter(new Words());
    // A RecyclerView creates and positions its children only during layout, so without measure and
    // layout print would find no children and show no rows.
    lists.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    lists.layout(0, 0, 400, 800);
    print("linear list", linear);
    print("grid list", grid);

    ServiceController<ExampleService> service = Robolectric.buildService(ExampleService.class);
    List<ActivityEvent> events = new ArrayList<>();
    // Subscribing before create() catches every event that create, startCommand and destroy emit
    // on the inherited lifecycleSubject, and the list is printed after destroy.
    service.get().lifecycle().subscribe(events::add);
    service.create().startCommand(0, 1);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // A last foreground notification id other than 0 means startForeground was called; the channel
    // printed is the first one found in the NotificationManager.
    System.out.println("service: foreground=" + (shadowOf(service.get()).getLastForegroundNotificationId() != 0)
        + " channel=" + notifications.getNotificationChannels().get(0).getId());
    service.destroy();
    System.out.println("service lifecycle: " + events);

    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    // The two booleans are read with different defaults, so a missing widget_installed prints
    // false and a missing widget_install_reported prints true.
    new HelloWordsWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    System.out.println("widget enabled: widget_installed=" + prefs.getBoolean("widget_installed", false)
        + " widget_install_reported=" + prefs.getBoolean("widget_install_reported", true));
    List<String> sets = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
        : List.of("true:9:Great job!", "false:3:Time to check in:6");
    for (String set : sets) {
      // The limit of -1 keeps trailing empty fields: "true:16:Keep going:" gives four fields with
      // fields[3] empty, and "false:3:Time to check in:6" gives image index 6. A message cannot
      // itself contain a colon.
      String[] fields = set.split(":", -1);
      // clear() drops the previous set's keys, so an image_index from an earlier set does not
      // carry over when the next set has none. Any first field other than "true" (ignoring case)
      // parses as false, and a non-numeric day count throws NumberFormatException.
      SharedPreferences.Editor editor = prefs.edit().clear().putBoolean("is_checked_in", Boolean.parseBoolean(fields[0]))
          .putInt("continuous_days", Integer.parseInt(fields[1])).putString("widget_message", fields[2]);
      if (fields.length > 3 && !fields[3].isEmpty()) {
        editor.putInt("image_index", Integer.parseInt(fields[3]));
      }
      // commit() writes synchronously, so the values are stored before widget() creates the
      // widget.
      editor.commit();
      widget(context);
    }
  }

  /** Adds a widget as the launcher does and prints what it shows. */
  private static void widget(Context context) {
    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
    // Each call creates a new widget id, so every set gets its own widget and its own provider
    // update.
    int id = manager.createWidget(HelloWordsWidgetProvider.class, R.layout.hello_words_widget);
    View view = manager.getViewFor(id);
    Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
    // The shadow bitmap's description lists the drawing done on it, including the clip lines that
    // ClipRecordingCanvas appends.
    String drawn = shadowOf(shown).getDescription();
    // Clicking the container fires whatever click intent the widget's views carry;
    // getNextStartedActivity then returns that activity intent, or null if none was started.
    view.findViewById(R.id.container).performClick();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("widget: days=" + ((TextView) view.findViewById(R.id.daysText)).getText()
        + " message=\"" + ((TextView) view.findViewById(R.id.messageText)).getText() + "\" picture=" + drawn.substring(drawn.lastIndexOf('/') + 1)
        + " rounded=" + drawn.contains("clip rounded")
        + " tap opens " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
  }

  /** A service of the library: BaseService, as an app's service extends it. */
  public static class ExampleService extends BaseService {
    @Override
    public Observable<ActivityEvent> lifecycle() {
      return lifecycleSubject;
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
      // The returned transformer ends a stream when the lifecycle subject emits the given event.
      return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
      return RxLifecycle.bind(lifecycleSubject);
    }

    @Override
    public IBinder onBind(Intent intent) {
      // Returning null leaves binders without an interface, so the service is used only as a
      // started service.
      return null;
    }
  }

  /**
   * The canvas of the default graphics mode, which describes what is drawn on a bitmap; this one
   * also describes each clip path (the default mode leaves clips out).
   */
  @Implements(Canvas.class)
  public static class ClipRecordingCanvas extends ShadowLegacyCanvas {
    @Implementation
    protected boolean clipPath(Path path) {
      RectF bounds = new RectF();
      // The second argument asks for exact bounds, which the clip line then prints in short form.
      path.computeBounds(bounds, true);
      // Any path that is not a plain rectangle is recorded as "rounded", which is the text
      // widget() searches for.
      appendDescription("\nclip " + (path.isRect(null) ? "rect " : "rounded ") + bounds.toShortString());
      // Returning true reports a non-empty clip, so drawing after the clip carries on.
      return true;
    }
  }

  private static void print(String name, RecyclerView list) {
    StringBuilder line = new StringBuilder(name + " (" + list.getLayoutManager().getClass().getSimpleName() + "):");
    for (int i = 0; i < list.getChildCount(); i++) {
      // Children come back in layout order, and each one is the TextView created by Words, which
      // the cast relies on.
      View child = list.getChildAt(i);
      line.append(" [").append(((TextView) child).getText()).append(" at ")
          .append(child.getLeft()).append(',').append(child.getTop()).append(']');
    }
    System.out.println(line);
  }

  /** Four words, each a 60 px row; count is how many the list holds. */
  public static class Words extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String[] WORDS = {"hello", "world", "thanks", "goodbye"};
    /**
     * onBindViewHolder indexes WORDS by position, so count must stay between 0 and 4.
     */
    public int count = WORDS.length;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView view = new TextView(parent.getContext());
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
      // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
      return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(WORDS[position]);
    }

    @Override
    public int getItemCount() {
      return count;
    }
  }
}
