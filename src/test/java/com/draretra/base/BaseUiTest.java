/*
 * Robolectric tests for the base UI library. They check that the default empty and fail layouts
 * inflate with their views, images and ids, and that the layout managers declared in XML lay out
 * and then survive an adapter that shrank. They also check that an example service runs in the
 * foreground and emits its lifecycle events. Views are laid out by layOut with exact 400 by 800
 * specs because no window lays them out.
 */
package com.draretra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;
import com.draretra.base.widget.recyleview.FixOOBGridLayoutManager;
import com.draretra.base.widget.recyleview.FixOOBLinearLayoutManager;
import com.trello.rxlifecycle3.android.ActivityEvent;

import examples.BaseUiExample.ExampleService;
import examples.BaseUiExample.Words;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void emptyLayoutShowsTipsImageAndRefreshButton() {
    DefaultEmptyLayout empty = (DefaultEmptyLayout) LayoutInflater.from(context)
        .inflate(R.layout.default_empty_layout, null);

    assertNotNull(empty.emptyTips);
    // The shadow records which drawable resource created the image, so the test can check its
    // resource id.
    assertEquals(R.drawable.empty_image,
        shadowOf(empty.emptyImage.getDrawable()).getCreatedFromResId());
    assertEquals(R.id.layer_err_hint, empty.getEmptyLayout().getId());
    // getRefreshBtn is cast to TextView to read its label.
    assertEquals("Refresh", ((TextView) empty.getRefreshBtn()).getText().toString());
  }

  @Test
  public void failLayoutShowsTextImageAndReloadLayout() {
    DefaultFailLayout fail = (DefaultFailLayout) LayoutInflater.from(context)
        .inflate(R.layout.default_fail_layout, null);

    assertNotNull(fail.failText);
    assertEquals(R.drawable.fail_image,
        shadowOf(fail.failImage.getDrawable()).getCreatedFromResId());
    assertEquals(R.id.layer_reload_refresh, fail.getReloadLayout().getId());
    assertEquals(R.id.btn_fail_refresh, fail.getRefreshBtn().getId());
  }

  @Test
  public void layoutManagersFromXmlSurviveAnAdapterThatShrankUnannounced() {
    View root = LayoutInflater.from(context).inflate(R.layout.recycler_list, null);
    RecyclerView linear = root.findViewById(R.id.linear_list);
    RecyclerView grid = root.findViewById(R.id.grid_list);
    assertTrue(linear.getLayoutManager() instanceof FixOOBLinearLayoutManager);
    assertTrue(grid.getLayoutManager() instanceof FixOOBGridLayoutManager);
    Words linearWords = new Words();
    Words gridWords = new Words();
    linear.setAdapter(linearWords);
    grid.setAdapter(gridWords);
    layOut(root);
    // The linear list must lay out four children of the Words adapter within its height.
    assertEquals(4, linear.getChildCount());
    // two columns: the second child stands beside the first
    assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());

    // the list shrank, but only a change was announced: the stock managers throw an
    // IndexOutOfBoundsException in this layout pass, these let it pass
    linearWords.count = 1;
    // count is set directly, so both adapters shrink without any removal being announced.
    gridWords.count = 1;
    linearWords.notifyItemChanged(0);
    gridWords.notifyItemChanged(0);
    // No assertion follows: the test passes as long as this layout pass doesn't throw.
    layOut(root);
  }

  /**
   * Measures and lays out at a fixed 400 × 800 in place of a window.
   */
  private static void layOut(View root) {
    root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 400, 800);
  }

  @Test
  public void serviceRunsInForegroundAndEmitsItsLifecycle() {
    ServiceController<ExampleService> controller = Robolectric.buildService(ExampleService.class);
    List<ActivityEvent> events = new ArrayList<>();
    // Subscribed before create, so that the CREATE event is caught.
    controller.get().lifecycle().subscribe(events::add);

    ExampleService service = controller.create().startCommand(0, 1).get();
    // The service must have gone to the foreground with this notification id.
    assertEquals(65552, shadowOf(service).getLastForegroundNotificationId());
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel("HT_PUSH_CHANEL_ID_SERVICE"));

    controller.destroy();
    // Create, start and destroy must emit CREATE, START and DESTROY, in that order and with no
    // other events.
    assertEquals(List.of(ActivityEvent.CREATE, ActivityEvent.START, ActivityEvent.DESTROY), events);
  }
}
