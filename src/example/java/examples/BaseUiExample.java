package examples;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.R;

/**
 * The base UI library at work: inflates the empty and fail layouts and a list laid out by the
 * layout managers named in XML, and prints what they show.
 * Usage: BaseUiExample [empty tips] [fail text]
 */
@RunWith(RobolectricTestRunner.class)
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

  static class Words extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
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
