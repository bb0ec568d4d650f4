// Stand-in for android-binding (gueei.binding): an activity whose content and options menu come
// from a metadata XML (<activity><rootView binding:layoutId binding:dataSource/>
// <optionsMenu binding:menu/></activity>) bound to a model.
package gueei.binding.v30.app;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.Menu;
import android.view.MenuItem;

import gueei.binding.Binder;
import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindingActivityV30 extends Activity {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private int menuId;
    private Object menuModel;
    private final Map<Integer, IObservable<?>> menuCommands = new HashMap<Integer, IObservable<?>>();
    private final List<Runnable> menuUnbinders = new ArrayList<Runnable>();

    protected void inflateAndBind(int xmlResId, Object model) {
        int layoutId = 0;
        String dataSource = ".";
        try {
            XmlResourceParser parser = getResources().getXml(xmlResId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("rootView")) {
                    layoutId = Binder.resourceId(this, parser.getAttributeValue(Binder.BINDING_NAMESPACE, "layoutId"));
                    String source = parser.getAttributeValue(Binder.BINDING_NAMESPACE, "dataSource");
                    dataSource = source != null ? source : dataSource;
                } else if (parser.getName().equals("optionsMenu")) {
                    menuId = Binder.resourceId(this, parser.getAttributeValue(Binder.BINDING_NAMESPACE, "menu"));
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalStateException("bad binding metadata", e);
        }
        Object rootModel = Binder.evaluate(this, model, dataSource).get();
        Binder.InflateResult result = Binder.inflateView(this, layoutId, null, false);
        setContentView(result.rootView);
        Binder.bindView(this, result, rootModel);
        menuModel = rootModel;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuId == 0) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(menuId, menu);
        for (Runnable unbinder : menuUnbinders) {
            unbinder.run();
        }
        menuUnbinders.clear();
        menuCommands.clear();
        try {
            XmlResourceParser parser = getResources().getXml(menuId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    MenuItem item = menu.findItem(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "id", 0));
                    for (int i = 0; item != null && i < parser.getAttributeCount(); i++) {
                        if (Binder.BINDING_NAMESPACE.equals(parser.getAttributeNamespace(i))) {
                            bindMenuItem(item, parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalStateException("bad binding menu", e);
        }
        return true;
    }

    private void bindMenuItem(final MenuItem item, final String name, String expression) {
        final IObservable<?> source = Binder.evaluate(this, menuModel, expression);
        if (source == null) {
            return;
        }
        if (name.equals("onClick")) {
            menuCommands.put(item.getItemId(), source);
            return;
        }
        final Observer observer = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
                // Only the enabled attribute takes effect in this stub, so other binding
                // attributes on a menu item get an observer that does nothing, while the library's
                // menu binding also handles attributes such as visible and title.
                if (name.equals("enabled")) {
                    item.setEnabled(Boolean.TRUE.equals(source.get()));
                }
            }
        };
        observer.onPropertyChanged(source, null);
        source.subscribe(observer);
        menuUnbinders.add(new Runnable() {
            @Override
            public void run() {
                source.unsubscribe(observer);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        IObservable<?> command = menuCommands.get(item.getItemId());
        if (command != null && command.get() instanceof Command) {
            ((Command) command.get()).InvokeCommand(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
