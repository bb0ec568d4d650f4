// Stand-in for android-binding (gueei.binding): the built-in attributes layouts may bind.
package gueei.binding;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gueei.binding.viewAttributes.ViewEventAttribute;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BuiltInAttributes {
    private static final int ROW_TAG = 0x7effff02;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static ViewAttribute<?, ?> create(View view, String name) {
        boolean list = view instanceof AdapterView && !(view instanceof AbsSpinner);
        switch (name) {
            case "text":
                return view instanceof TextView ? new Text((TextView) view) : null;
            case "visibility":
                return new OneWay(view) {
                    void apply(Object value) {
                        getView().setVisibility(value instanceof Integer ? (Integer) value
                                : Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                    }
                };
            case "enabled":
                return new OneWay(view) {
                    void apply(Object value) {
                        getView().setEnabled(Boolean.TRUE.equals(value));
                    }
                };
            case "checked":
                return view instanceof CompoundButton ? new Checked((CompoundButton) view) : null;
            case "onClick":
                return new ViewEventAttribute<View>(view, name) {
                    protected void registerToListener(View view) {
                        view.setOnClickListener(v -> invokeCommand(v));
                    }
                };
            case "source":
                // Only a nonzero Integer resource id shows an image here, and any other value, a
                // Drawable or Bitmap included, clears the image; the real attribute also accepts
                // drawables and bitmaps.
                return !(view instanceof ImageView) ? null : new OneWay(view) {
                    void apply(Object value) {
                        if (value instanceof Integer && (Integer) value != 0) {
                            ((ImageView) getView()).setImageResource((Integer) value);
                        } else {
                            ((ImageView) getView()).setImageDrawable(null);
                        }
                    }
                };
            case "progress":
                return !(view instanceof ProgressBar) ? null : new OneWay(view) {
                    void apply(Object value) {
                        ProgressBar bar = (ProgressBar) getView();
                        bar.setProgress(value instanceof Number
                                ? Math.round(((Number) value).floatValue() * bar.getMax()) : 0);
                    }
                };
            case "itemSource":
                return !(view instanceof AdapterView) ? null : new OneWay(view) {
                    void apply(Object value) {
                        adapter((AdapterView<?>) getView()).setItems(value);
                    }
                };
            case "itemTemplate":
                return !(view instanceof AdapterView) ? null : new OneWay(view) {
                    void apply(Object value) {
                        adapter((AdapterView<?>) getView()).setTemplate(value);
                    }
                };
            case "onItemClicked":
                return !list ? null : new ViewEventAttribute<View>(view, name) {
                    protected void registerToListener(View view) {
                        listenToItemClicks((AdapterView<?>) view);
                    }
                };
            case "clickedItem":
                return list ? new ClickedItem((AdapterView<?>) view) : null;
            case "selectedPosition":
                return view instanceof AdapterView ? new SelectedPosition((AdapterView<?>) view) : null;
            case "layoutId":
                return !(view instanceof ViewGroup) ? null : new OneWay(view) {
                    void apply(Object value) {
                        panel((ViewGroup) getView()).setLayoutId(value);
                    }
                };
            case "dataSource":
                return !(view instanceof ViewGroup) ? null : new OneWay(view) {
                    void apply(Object value) {
                        panel((ViewGroup) getView()).setModel(value);
                    }
                };
            default:
                return null;
        }
    }

    private abstract static class OneWay extends ViewAttribute<View, Object> {
        private Object value;

        OneWay(View view) {
            super(Object.class, view, null);
        }

        abstract void apply(Object value);

        @Override
        protected void doSetAttributeValue(Object newValue) {
            value = newValue;
            apply(newValue);
        }

        @Override
        public Object get() {
            return value;
        }
    }

    // Two-way on EditText.
    private static class Text extends ViewAttribute<TextView, Object> {
        Text(TextView view) {
            super(Object.class, view, "text");
            if (view instanceof EditText) {
                view.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        notifyChanged();
                    }
                });
            }
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            String text = newValue == null ? "" : newValue.toString();
            if (!text.contentEquals(getView().getText())) {
                getView().setText(text);
            }
        }

        @Override
        public Object get() {
            return getView().getText().toString();
        }
    }

    private static class Checked extends ViewAttribute<CompoundButton, Boolean> {
        Checked(CompoundButton view) {
            super(Boolean.class, view, "checked");
            view.setOnCheckedChangeListener((button, isChecked) -> notifyChanged());
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            getView().setChecked(Boolean.TRUE.equals(newValue));
        }

        @Override
        public Boolean get() {
            return getView().isChecked();
        }
    }

    private static class ClickedItem extends ViewAttribute<AdapterView<?>, Object> {
        private Object item;

        ClickedItem(AdapterView<?> view) {
            super(Object.class, view, "clickedItem");
            listenToItemClicks(view);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            item = newValue;
        }

        @Override
        public Object get() {
            return item;
        }
    }

    private static void listenToItemClicks(AdapterView<?> view) {
        view.setOnItemClickListener((parent, row, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            Object clickedItem = AttributeBinder.viewState(parent).get("clickedItem");
            if (clickedItem instanceof ClickedItem) {
                ((ClickedItem) clickedItem).item = item;
                ((ClickedItem) clickedItem).notifyChanged();
            }
            Object onItemClicked = AttributeBinder.viewState(parent).get("onItemClicked");
            if (onItemClicked instanceof ViewEventAttribute) {
                ((ViewEventAttribute<?>) onItemClicked).invokeCommand(parent, item);
            }
        });
    }

    // Reports only the user's selections: neither the position the model pushed nor the first
    // position the view reports by itself.
    private static class SelectedPosition extends ViewAttribute<AdapterView<?>, Integer>
            implements AdapterView.OnItemSelectedListener {
        private Integer known;

        SelectedPosition(AdapterView<?> view) {
            super(Integer.class, view, "selectedPosition");
            view.setOnItemSelectedListener(this);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            if (newValue instanceof Integer) {
                known = (Integer) newValue;
                if (known >= 0 && known < getView().getCount()) {
                    getView().setSelection(known);
                }
            }
        }

        @Override
        public Integer get() {
            return getView().getSelectedItemPosition();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            boolean changed = known != null && position != known;
            known = position;
            if (changed) {
                notifyChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private static RowAdapter adapter(AdapterView<?> view) {
        RowAdapter adapter = (RowAdapter) AttributeBinder.viewState(view).get(" adapter");
        if (adapter == null) {
            adapter = new RowAdapter(view);
            AttributeBinder.viewState(view).put(" adapter", adapter);
            ((AdapterView<? super RowAdapter>) view).setAdapter(adapter);
        }
        return adapter;
    }

    // Each row is the template bound to its row model.
    private static class RowAdapter extends BaseAdapter {
        private final AdapterView<?> view;
        private List<?> items = Collections.emptyList();
        private int template;
        private final Set<Binder.InflateResult> rows = new HashSet<Binder.InflateResult>();
        private Binder.InflateResult owner;

        RowAdapter(AdapterView<?> view) {
            this.view = view;
        }

        void setItems(Object value) {
            // Only a List is shown; any other value, such as an array or a cursor-backed source,
            // gives an empty list here, whereas the real itemSource attribute accepts those
            // sources too.
            items = value instanceof List ? (List<?>) value : Collections.emptyList();
            if (Binder.binding != null && owner != Binder.binding) {
                owner = Binder.binding;
                owner.unbinders.add(this::release);
            }
            notifyDataSetChanged();
        }

        private void release() {
            owner = null;
            for (Binder.InflateResult row : rows) {
                row.unbind();
            }
            rows.clear();
        }

        void setTemplate(Object value) {
            template = value instanceof Integer ? (Integer) value : 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return template == 0 ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Binder.InflateResult row = convertView == null ? null
                    : (Binder.InflateResult) convertView.getTag(ROW_TAG);
            if (row != null) {
                row.unbind();
            }
            if (row == null || row.layoutId != template) {
                rows.remove(row);
                row = Binder.inflateView(view.getContext(), template, parent, false);
                row.rootView.setTag(ROW_TAG, row);
                rows.add(row);
            }
            Binder.bindView(view.getContext(), row, items.get(position));
            return row.rootView;
        }
    }

    private static Panel panel(ViewGroup view) {
        Panel panel = (Panel) AttributeBinder.viewState(view).get(" panel");
        if (panel == null) {
            panel = new Panel(view);
            AttributeBinder.viewState(view).put(" panel", panel);
        }
        return panel;
    }

    // Shows layoutId bound to dataSource; changes after the first bind are applied together on
    // the next turn of the main loop, so setting the model and then the layout inflates once.
    private static class Panel implements Runnable {
        private final ViewGroup host;
        private int layoutId;
        private Object model;
        private int shownLayoutId;
        private Object boundModel;
        private Binder.InflateResult shown;
        private Binder.InflateResult owner;
        private boolean scheduled;

        Panel(ViewGroup host) {
            this.host = host;
        }

        void setLayoutId(Object value) {
            layoutId = value instanceof Integer ? (Integer) value : 0;
            changed();
        }

        void setModel(Object value) {
            model = value;
            changed();
        }

        private void release() {
            owner = null;
            model = null;
            run();
        }

        private void changed() {
            if (Binder.binding != null && owner != Binder.binding) {
                owner = Binder.binding;
                owner.unbinders.add(this::release);
            }
            if (Binder.binding != null) {
                run();
            } else if (!scheduled) {
                scheduled = true;
                handler.post(this);
            }
        }

        @Override
        public void run() {
            scheduled = false;
            if (layoutId != shownLayoutId) {
                if (shown != null) {
                    shown.unbind();
                }
                host.removeAllViews();
                shown = null;
                boundModel = null;
                shownLayoutId = layoutId;
                if (layoutId != 0) {
                    shown = Binder.inflateView(host.getContext(), layoutId, host, false);
                    host.addView(shown.rootView);
                }
            }
            if (shown != null && model != boundModel) {
                shown.unbind();
                boundModel = model;
                if (model != null) {
                    Binder.bindView(host.getContext(), shown, model);
                }
            }
        }
    }
}
