package com.draretra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import binding.BinderMapper;

import com.draretra.base.frame.service.BaseService;
import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;
import com.draretra.base.widget.recyleview.FixOOBGridLayoutManager;
import com.draretra.base.widget.recyleview.FixOOBLinearLayoutManager;
import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;

import examples.BaseUiExample.Words;

import io.reactivex.Observable;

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
    empty.setEmptyTips("Nothing here yet");
    empty.setEmptyImgRes(R.drawable.fail_image);

    assertEquals("Nothing here yet", empty.emptyTips.getText().toString());
    assertEquals(R.drawable.fail_image,
        shadowOf(empty.emptyImage.getDrawable()).getCreatedFromResId());
    assertEquals(R.id.layer_err_hint, empty.getEmptyLayout().getId());
    assertEquals("Refresh", ((TextView) empty.getRefreshBtn()).getText().toString());
  }

  @Test
  public void failLayoutShowsTextImageAndReloadLayout() {
    DefaultFailLayout fail = (DefaultFailLayout) LayoutInflater.from(context)
        .inflate(R.layout.default_fail_layout, null);
    fail.setFailText("Network error");
    fail.setFailImgRes(R.drawable.empty_image);

    assertEquals("Network error", fail.failText.getText().toString());
    assertEquals(R.drawable.empty_image,
        shadowOf(fail.failImage.getDrawable()).getCreatedFromResId());
    assertEquals(R.id.layer_reload_refresh, fail.getReloadLayout().getId());
    assertEquals(R.id.btn_fail_refresh, fail.getRefreshBtn().getId());
  }

  @Test
  public void layoutManagersFromXmlLayOutChildren() {
    View root = LayoutInflater.from(context).inflate(R.layout.recycler_list, null);
    RecyclerView linear = root.findViewById(R.id.linear_list);
    RecyclerView grid = root.findViewById(R.id.grid_list);
    assertTrue(linear.getLayoutManager() instanceof FixOOBLinearLayoutManager);
    assertEquals(2, ((FixOOBGridLayoutManager) grid.getLayoutManager()).getSpanCount());

    linear.setAdapter(new Words());
    grid.setAdapter(new Words());
    root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 400, 800);

    assertEquals(4, linear.getChildCount());
    assertEquals(4, grid.getChildCount());
    // two columns: the second child stands beside the first
    assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
  }

  @Test
  public void serviceRunsInForegroundAndEmitsItsLifecycle() {
    ServiceController<EchoService> controller = Robolectric.buildService(EchoService.class);
    List<ActivityEvent> events = new ArrayList<>();
    controller.get().lifecycle().subscribe(events::add);

    EchoService service = controller.create().startCommand(0, 1).get();
    assertEquals(65552, shadowOf(service).getLastForegroundNotificationId());
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel("HT_PUSH_CHANEL_ID_SERVICE"));

    controller.destroy();
    assertEquals(List.of(ActivityEvent.CREATE, ActivityEvent.START, ActivityEvent.DESTROY), events);
  }

  @Test
  public void binderMapperIsFoundByName() throws Exception {
    Object mapper = Class.forName("com.draretra.base.DataBinderMapperImpl")
        .getDeclaredConstructor().newInstance();
    assertTrue(mapper instanceof BinderMapper);
    assertSame(0, DataBinderMapperImpl.INTERNAL_LAYOUT_ID_LOOKUP.size());
  }

  public static class EchoService extends BaseService {
    @Override
    public Observable<ActivityEvent> lifecycle() {
      return lifecycleSubject;
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
      return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
      return RxLifecycle.bind(lifecycleSubject);
    }

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
  }
}
