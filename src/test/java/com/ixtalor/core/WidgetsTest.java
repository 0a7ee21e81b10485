/*
 * Exercises three UI pieces with synthesised touches on a paused main looper. It covers
 * SpringView's pull to refresh and pull to load more with a header and footer, a ViewPager holding
 * three fragment pages in a child fragment manager, and ImageManagerImpl loading a PNG from the
 * server into a CircleImageView. The drag helper sends a down, ten moves and an up. settle then
 * lets animations run for one second of looper time so scroll positions can be checked.
 */
package com.ixtalor.core;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationProvider;
import com.ixtalor.core.widget.CircleImageView;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.core.widget.viewpager.ViewPagerAdapter;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widgets that the list and tab screens rest on, and the image loader of icons and avatars.
 */
public class WidgetsTest extends SdkTestCase {

    @Test
    public void pullDownRefreshesPullUpLoadsMoreAndFinishEndsBoth() {
        ListView list = new ListView(game);
        list.setAdapter(new ArrayAdapter<>(game, android.R.layout.simple_list_item_1, Arrays.asList("公告1", "公告2")));
        SpringView spring = new SpringView(game, null);
        spring.addView(list);
        // As the list screens set it up (e.g. NoticeListFragment).
        spring.setType(SpringView.Type.FOLLOW);
        spring.setHeader(new SimpleHeader(game));
        spring.setFooter(new SimpleFooter(game));
        List<String> calls = new ArrayList<>();
        spring.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadmore() {
                calls.add("loadmore");
            }
        });
        game.setContentView(spring);
        idle();

        // From y 100 to 500, drag sends ten moves of 40 px each, a 400 px pull down; the second
        // identical pull comes while refreshing and must not call onRefresh again.
        pull(spring, 100, 500);
        pull(spring, 100, 500);
        assertEquals("no second refresh while one runs", Arrays.asList("refresh"), calls);
        // Ends both the refresh and the load-more state; settle runs the return animation, so
        // scrollY is back at 0 before the next gesture.
        spring.onFinishFreshAndLoad();
        settle();
        assertEquals(0, spring.getScrollY());

        // The reverse drag, from 500 to 100, pulls up to the footer and must call onLoadmore
        // exactly once.
        pull(spring, 500, 100);
        assertEquals(Arrays.asList("refresh", "loadmore"), calls);
        spring.onFinishFreshAndLoad();
        settle();
        assertEquals(0, spring.getScrollY());
        // A third pull down after finishing shows that refresh can fire again.
        pull(spring, 100, 500);
        assertEquals(Arrays.asList("refresh", "loadmore", "refresh"), calls);
    }

    /** A tab screen as GiftCenterFragment builds it: pages of fragments in the child manager. */
    public static class TabScreen extends Fragment {
        /**
         * Set in onCreateView and read by the test after idle, so it is null until the fragment's
         * view exists.
         */
        ViewPager pager;
        final List<Integer> selected = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            pager = new ViewPager(getActivity(), null);
            return pager;
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            ViewPagerAdapter<Fragment> adapter = new ViewPagerAdapter<>(getChildFragmentManager());
            // Three titled pages, each its own Page fragment, handed to the adapter in tab order.
            adapter.setDataChanged(Pair.create("可使用", new Page()), Pair.create("已过期", new Page()),
                    Pair.create("全部", new Page()));
            pager.setAdapter(adapter);
            // A limit equal to the page count keeps every page's fragment alive, so swiping never
            // tears one down.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selected.add(position);
                }
            });
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(getActivity());
        }
    }

    @Test
    public void tabClickAndSwipeSelectThePageWithItsIndex() {
        FrameLayout root = new FrameLayout(game);
        root.setId(View.generateViewId());
        game.setContentView(root);
        TabScreen screen = new TabScreen();
        game.getFragmentManager().beginTransaction().add(root.getId(), screen).commit();
        idle();

        // Jumps to page 2 without animation; the assert below expects this to record 2 before the
        // swipe records 1.
        screen.pager.setCurrentItem(2, false);
        int width = screen.pager.getWidth();
        // Drags right across 60% of the width, from 0.2w to 0.8w, which moves back one page to
        // index 1.
        drag(screen.pager, width * 0.2f, 300, width * 0.8f, 300);
        settle();
        assertEquals(Arrays.asList(2, 1), screen.selected);
        // Page 1 of a pager that is width wide starts at scrollX equal to that width.
        assertEquals(width, screen.pager.getScrollX());
    }

    @Test
    public void imageLoaderShowsThePictureTheServerServes() throws Exception {
        String url = server.baseUrl() + "/sdk-stub/portrait/10001.png";
        // A 7 by 5 PNG is uploaded first, so the bind below fetches real bytes of a known size.
        put(url, png(7, 5));
        CircleImageView avatar = new CircleImageView(game, null);
        game.setContentView(avatar);

        ImageManagerImpl.with().bind(avatar, url, ApplicationProvider.getImageDefaultOption());
        // Loading runs asynchronously, so waitFor polls until the view holds a BitmapDrawable.
        waitFor("the picture", () -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(7, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        assertEquals(5, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
        // The default image option is expected to leave the view scaled with FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, avatar.getScaleType());
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new RGB image has all pixels zero; only its size matters here.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Stores the bytes in the stand-in's object store, as an upload does. */
    private static void put(String url, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        // try-with-resources closes the body before getResponseCode reads the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** A vertical finger move from y0 to y1 and release. */
    private static void pull(View view, float y0, float y1) {
        drag(view, 100, y0, 100, y1);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Every event of one gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i of 10 sits at fraction i/10 of the path, 16 ms apart, so the last move lands
            // exactly on (x1, y1).
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The up comes at 176 ms, one step after the last move at 160 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Lets the header, footer and page animations finish. */
    private static void settle() {
        // Advances the paused main looper by one second of its clock, running the queued animation
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
