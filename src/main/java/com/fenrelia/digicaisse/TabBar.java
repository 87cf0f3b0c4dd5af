/*
 * Shows a horizontally scrolling strip of tabs with a new-tab button, keeps one tab selected at a
 * time, and talks to the rest of the app through the Bus. Each tab view is inflated from
 * tabbar_tab and tagged with a generated id such as "tab3", which setTab later replaces with
 * caller data; lookups by id work only until then. Clicks and Bus events all lead to createTab,
 * selectTab and closeTab, which keep selectedTabView, separators, close buttons and the new-tab
 * limit in step and post TabCreated, TabSelected and TabClosed. The bar listens to the Bus only
 * while attached to a window.
 */
package com.fenrelia.digicaisse;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

public class TabBar extends FrameLayout
{
  public static final int NO_IMG = -1;
  public static final int FIRST_TAB = 0;

  /**
   * Handle handed out in TabCreated; it holds only the id, and set and close reach the bar through
   * Bus events handled by onEvent, so the holder needs no reference to the view.
   */
  public static class Tab
  {
    private final String tabID;
    
    private Tab(String tabID)
    {
      this.tabID = tabID;
    }

    public void set(String title, int imgResId, Object data)
    {
      // The bar handles SetTab by filling the tab and then selecting it, which posts TabSelected.
      Bus.post(new Events.SetTab(tabID, title, imgResId, data));
    }

    public void close()
    {
      Bus.post(new Events.CloseTab(tabID));
    }
  }

  // Bus messages available
  public abstract static class Events
  {
    public static class TabCreated
    {
      public final Tab tab;

      public TabCreated(Tab tab)
      {
        this.tab = tab;
      }
    }

    public static class SetTab
    {
      public final String tabID;
      public final String title;
      public final int imgResId;
      public final Object data;

      public SetTab(String tabID, String title, int imgResId, Object data)
      {
        this.tabID = tabID;
        this.title = title;
        this.imgResId = imgResId;
        this.data = data;
      }
    }

    public static class CloseTab
    {
      public final String tabID;

      public CloseTab(String tabID)
      {
        this.tabID = tabID;
      }
    }

    public static class CloseCurrentTab
    {
    }

    public static class TabSelected
    {
      /**
       * The tab's tag: the caller's data once setTab has run, otherwise the generated id string.
       */
      public final Object data;

      public TabSelected(Object data)
      {
        this.data = data;
      }
    }

    public static class TabClosed
    {
      public final Object data;

      public TabClosed(Object data)
      {
        this.data = data;
      }
    }

    public static class SelectTabByTag
    {
      public final Object tag;

      public SelectTabByTag(Object tag)
      {
        this.tag = tag;
      }
    }
  }
  
  private LayoutInflater inflater;
  private ViewGroup tabs;
  private HorizontalScrollView scroller;
  private View selectedTabView;
  private TextView btnNewTab;
  /**
   * Only grows, so generated ids stay unique even after tabs close.
   */
  private int nextTabUID;
  private int maxTabs;
  final private Rect scrollBounds = new Rect();
  
  private final View.OnClickListener newTab = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      addTab();
    }
  };
  
  private final View.OnClickListener selectTab = new View.OnClickListener()
  {
    @Override
    public void onClick(View clickablePart)
    {
      // Clicks land on a child of the tab view, so the parent is the tab itself; closeTab below
      // relies on the same layout.
      selectTab((View)clickablePart.getParent(), true);
    }
  };
  
  private final View.OnClickListener closeTab = new View.OnClickListener()
  {
    @Override
    public void onClick(View xMark)
    {
      closeTab((View)xMark.getParent());
    }
  };
  
  private static final LayoutTransition layoutTransition = new LayoutTransition();
  private final ViewGroup.OnHierarchyChangeListener removeLayoutTransition = new ViewGroup.OnHierarchyChangeListener()
  {
    @Override
    public void onChildViewAdded(View parent, View child)
    {

    }

    @Override
    public void onChildViewRemoved(View parent, View child)
    {
      // After the first removal the container's transition is cleared, so later adds and removes
      // are not animated unless a transition is set again.
      tabs.setLayoutTransition(null);
    }
  };
  
  public TabBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
    setAttributes(attrs);
  }
  
  private void init(Context context)
  {
    inflater = LayoutInflater.from(context);
    
    inflater.inflate(R.layout.tabbar, this);
    
    scroller = (HorizontalScrollView)findViewById(R.id.scroller);
    tabs = (ViewGroup)scroller.findViewById(R.id.tabs);
    tabs.setOnHierarchyChangeListener(removeLayoutTransition);
    btnNewTab = (TextView)findViewById(R.id.btnNewTab);
    btnNewTab.setOnClickListener(newTab);
  }

  private void setAttributes(AttributeSet attrs)
  {
    TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TabBar, 0, 0);
      try
      {
        // Styled attribute indexes 1 and 5 give the tab limit, default 10, and the new-tab label,
        // default "+".
        maxTabs = a.getInt(1, 10);
        CharSequence addText = a.getString(5);
        btnNewTab.setText(addText != null ? (String)addText : "+");
      } finally
      {
        a.recycle();
      }
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Bus events posted while the bar is detached are not handled by it.
    Bus.register(this);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    Bus.unregister(this);
    super.onDetachedFromWindow();
  }

  public int numTabs()
  {
    return tabs.getChildCount();
  }
  
  public boolean hasTabs()
  {
    return tabs.getChildCount() > 0;
  }
  
  /**
   * Creates an empty tab and announces it with a Tab handle; the tab is not selected here.
   */
  public void addTab()
  {
    View tabView = createTab();

    String tabID = (String)tabView.getTag();

    Bus.post(new Events.TabCreated(new Tab(tabID)));
  }
  
  /**
   * Unlike addTab(), posts no TabCreated and does not select the tab.
   */
  public void addTab(String title, int imgResId, Object data)
  {
    View tabView = createTab();
    setTab(tabView, title, imgResId, data);
  }
  
  private View createTab()
  {
    String tabID = "tab" + (nextTabUID++);

    View tabView = inflater.inflate(R.layout.tabbar_tab, tabs, false);
    
    tabView.findViewById(R.id.clickablePart).setOnClickListener(selectTab);
    tabView.findViewById(R.id.btnClose).setOnClickListener(closeTab);
    tabView.setTag(tabID);

    int numTabs = numTabs();
    
    if(numTabs > 0)
    {
      // The tab that was last now has a neighbour, so its separator is shown.
      tabs.getChildAt(numTabs - 1).findViewById(R.id.separator).setVisibility(View.VISIBLE);
    }
    
    // With maxTabs 10: when nine tabs exist, this tenth fills the bar, so the button is dimmed and
    // disabled. createTab itself never refuses a tab.
    if(numTabs + 1 == maxTabs)
    {
      btnNewTab.setAlpha(0.4f);
      btnNewTab.setClickable(false);
    }
    
    tabs.addView(tabView);

    return tabView;
  }
  
  private void closeTab(View tabView)
  {
    // Position and count are read before the view is removed.
    int position = tabs.indexOfChild(tabView);
    int numTabs = numTabs();
    
    tabs.removeView(tabView);
    --numTabs;

    if(tabView == selectedTabView)
    {
      selectedTabView = null;
    }

    Bus.post(new Events.TabClosed(tabView.getTag()));

    // The neighbour takes the closed tab's place. With three tabs, closing index 1 selects the tab
    // now at index 1; closing index 2 leaves two, so index 1 is selected and its separator hidden,
    // as it is now last.
    if(numTabs > 0)
    {
      View nextTabView;
      
      if(position < numTabs)
      {
        nextTabView = tabs.getChildAt(position);
      }
      else
      {
        nextTabView = tabs.getChildAt(position - 1);
        nextTabView.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      
      // TabSelected is posted after TabClosed.
      selectTab(nextTabView, true);
    }
    
    // Any close leaves room below the limit, so the button is enabled again.
    if(!btnNewTab.isClickable())
    {
      btnNewTab.setAlpha(1f);
      btnNewTab.setClickable(true);
    }
  }

  public void closeCurrentTab()
  {
    if(selectedTabView != null)
    {
      closeTab(selectedTabView);
    }
  }

  private void setTab(View tabView, String title, int imgResId, Object data)
  {
    // Set the title of the tab
    ((TextView)tabView.findViewById(R.id.txtTitle)).setText(title);
    
    if(imgResId != NO_IMG)
    {
      ImageView tabImage = (ImageView)tabView.findViewById(R.id.imgTab);

      tabImage.setImageResource(imgResId);
      tabImage.setVisibility(VISIBLE);
    }

    // Replaces the generated id with data, so SetTab and CloseTab events naming the id no longer
    // find this view.
    tabView.setTag(data);
    tabView.setVisibility(VISIBLE);
  }

  public void selectTabByIndex(int index)
  {
    if(index >= 0 && index < numTabs())
    {
      selectTab(tabs.getChildAt(index), true);
    }
  }

  public void selectTabNoEventByIndex(int index)
  {
    if(index >= 0 && index < numTabs())
    {
      selectTab(tabs.getChildAt(index), false);
    }
  }

  public void selectTab(Object tag)
  {
    final View tabView = tabs.findViewWithTag(tag);
    
    if(tabView != null)
    {
      // Deferred through the view's message queue, so the selection runs after the current call
      // returns.
      tabView.post(new Runnable()
      {
        @Override
        public void run()
        {
          selectTab(tabView, true);
        }
      });
    }
  }

  public void selectTabNoEvent(Object tag)
  {
    final View tabView = tabs.findViewWithTag(tag);

    if(tabView != null)
    {
      tabView.post(new Runnable()
      {
        @Override
        public void run()
        {
          selectTab(tabView, false);
        }
      });
    }
  }
  
  /**
   * Restores the previous selection's look, then marks this tab selected and not clickable, shows
   * its close button and filler, scrolls it into view and optionally posts TabSelected.
   */
  private void selectTab(View tabView, boolean postEvent)
  {
    if(selectedTabView != null)
    {
      selectedTabView.setSelected(false);
      selectedTabView.setClickable(true);
      selectedTabView.findViewById(R.id.btnClose).setVisibility(View.GONE);
      selectedTabView.findViewById(R.id.spaceFiller).setVisibility(View.GONE);
    }
    
    selectedTabView = tabView;
    tabView.setSelected(true);
    tabView.setClickable(false);
    tabView.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
    tabView.findViewById(R.id.spaceFiller).setVisibility(View.VISIBLE);

    final int positionToScrollTo = positionToScrollTo(tabView);
    if(positionToScrollTo != -1)
    {
      // The scroll is posted to run later on the scroller's queue.
      scroller.post(new Runnable()
      {
        @Override
        public void run()
        {
          scroller.smoothScrollTo(positionToScrollTo, 0);
        }
      });
    }

    if(postEvent)
    {
      Bus.post(new Events.TabSelected(tabView.getTag()));
    }
  }
  
  /**
   * Returns a scroll x that brings the view fully into sight, or -1 if it already is. A scroller
   * 400 wide at scroll 0 (rect 0..400) with a tab at 350..500 gives 500 - 400 = 100; scrolled to
   * 300 (rect 300..700) with a tab at 120..250 gives 120.
   */
  private int positionToScrollTo(View view)
  {
    scroller.getDrawingRect(scrollBounds);
    
    int left = view.getLeft();
    int right = view.getRight();
    int desiredPosition = -1;
    
    if(right > scrollBounds.right)
    {
      desiredPosition = right - scroller.getWidth();
    }
    else if(left < scrollBounds.left)
    {
      desiredPosition = left;
    }
    
    return desiredPosition;
  }

  @SuppressWarnings("unused")
  public void onEvent(Events.SetTab evt)
  {
    // Finds the view only while it still carries its generated id.
    View tabView = tabs.findViewWithTag(evt.tabID);
    
    if(tabView != null)
    {
      setTab(tabView, evt.title, evt.imgResId, evt.data);
      selectTab(tabView, true);
    }
  }

  @SuppressWarnings("unused")
  public void onEvent(Events.CloseTab  evt)
  {
    View tabView = tabs.findViewWithTag(evt.tabID);
    if(tabView != null)
    {
      closeTab(tabView);
    }
  }

  @SuppressWarnings("unused")
  public void onEvent(Events.CloseCurrentTab evt)
  {
    if(selectedTabView != null)
    {
      closeTab(selectedTabView);
    }
  }

  @SuppressWarnings("unused")
  public void onEvent(Events.SelectTabByTag evt)
  {
    // Goes through the deferred selectTab(Object), so selection happens after this event returns.
    selectTab(evt.tag);
  }
}
