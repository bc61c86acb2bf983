package examples;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;
import com.draretra.hellowords.HelloWordsWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import res.R;

/**
 * The base UI library at work: inflates the empty and fail layouts and a list laid out by the
 * layout managers named in XML, and prints what they show. Then, doing the launcher's part, adds
 * the home-screen widget for two sets of the app's widget preferences and prints what it shows.
 * Usage: BaseUiExample [empty tips] [fail text]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
    lists.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    lists.layout(0, 0, 400, 800);
    print("linear list", linear);
    print("grid list", grid);

    SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    new HelloWordsWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    System.out.println("widget enabled: widget_installed=" + prefs.getBoolean("widget_installed", false)
        + " widget_install_reported=" + prefs.getBoolean("widget_install_reported", true));
    prefs.edit().putBoolean("is_checked_in", true).putInt("continuous_days", 9).putString("widget_message", "Great job!").commit();
    widget(context);
    prefs.edit().clear().putBoolean("is_checked_in", false).putInt("continuous_days", 3).putInt("image_index", 6)
        .putString("widget_message", "Time to check in").commit();
    widget(context);
  }

  /** Adds a widget as the launcher does and prints what it shows. */
  private static void widget(Context context) {
    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
    int id = manager.createWidget(HelloWordsWidgetProvider.class, R.layout.hello_words_widget);
    View view = manager.getViewFor(id);
    Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
    String picture = "?";
    for (String state : new String[] {"checked", "unchecked"}) {
      for (String index : new String[] {"1", "2", "3", "4", "5", "6", "7", "default"}) {
        String name = "widget_" + state + "_" + index;
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (BitmapFactory.decodeResource(context.getResources(), resId).getPixel(0, 0) == shown.getPixel(48, 48)) {
          picture = name;
        }
      }
    }
    view.findViewById(R.id.container).performClick();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("widget: days=" + ((TextView) view.findViewById(R.id.daysText)).getText()
        + " message=\"" + ((TextView) view.findViewById(R.id.messageText)).getText() + "\" picture=" + picture
        + " rounded=" + (Color.alpha(shown.getPixel(0, 0)) == 0)
        + " tap opens " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
  }

  private static void print(String name, RecyclerView list) {
    StringBuilder line = new StringBuilder(name + " (" + list.getLayoutManager().getClass().getSimpleName() + "):");
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      line.append(" [").append(((TextView) child).getText()).append(" at ")
          .append(child.getLeft()).append(',').append(child.getTop()).append(']');
    }
    System.out.println(line);
  }

  /** Four words, each a 60 px row. */
  public static class Words extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String[] WORDS = {"hello", "world", "thanks", "goodbye"};

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView view = new TextView(parent.getContext());
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
      return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(WORDS[position]);
    }

    @Override
    public int getItemCount() {
      return WORDS.length;
    }
  }
}
