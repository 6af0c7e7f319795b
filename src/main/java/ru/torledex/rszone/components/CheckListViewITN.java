/*
 * A vertical checklist view that turns a flat list of CheckListItem records into collapsible
 * groups of yes/no rows plus a block of ungrouped rows, and writes every answer, quantity and
 * comment straight back into those same item objects. setItems first regroups the flat list into
 * _items (groups carrying their children, then ungrouped items) and then inflates the views, while
 * getItems flattens that structure back out. A group's own checkbox marks the group as used and
 * enables or disables its rows. checkHighlight tints a row pink while it still needs an answer,
 * and isValid applies the same rule to a flat list without any views.
 */
package ru.torledex.rszone.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.CheckListItem;

public class CheckListViewITN extends LinearLayout {
    /**
     * Container inside checklist_layout that receives all group and row views; every constructor
     * sets it through initLayout, so it is non-null before setItems or removeItems run.
     */
    private LinearLayout _topLayout;

    private final Context _context;
    /**
     * Top-level entries only: groups in input order, followed by ungrouped items; grouped items
     * live in their group's children list instead.
     */
    private final List<CheckListItem> _items = new ArrayList<>();
    /**
     * Row views of grouped items keyed by item id, so a group's checkbox can recolour its rows;
     * ungrouped rows are not stored here. removeItems does not clear it, and a later build with
     * the same ids replaces the entries.
     */
    private final Map<String,View> _children_views = new HashMap<>();


    public CheckListViewITN(Context context) {
        super(context);
        _context = context;

        initLayout();
    }

    public CheckListViewITN(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        initLayout();
    }

    public CheckListViewITN(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;

        initLayout();
    }

    private void initLayout() {
        // Inflates checklist_layout with this view as its root, so the container found next is a
        // descendant of this view.
        inflate(_context, R.layout.checklist_layout, this);
        _topLayout = findViewById(R.id.checklist_layout);
    }

    /**
     * Builds views on top of whatever _topLayout already holds; call removeItems first to replace
     * a list rather than append to it.
     */
    public void setItems(List<CheckListItem> items) {
        setItemsGrouped(items);
        createItemsLayout();
    }

    /**
     * Removes views only; _items and the item objects keep their state.
     */
    public void removeItems() {
        if (_topLayout.getChildCount() > 0) {
            _topLayout.removeAllViews();
        }
    }

    /**
     * Builds the tree in two passes over _items: every group first, each as a header plus a
     * collapsed block of its children, then a no-group header followed by one row per ungrouped
     * item.
     */
    private void createItemsLayout() {
        LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final CheckListItem item : _items) {
            if (item.isGroup()) {
                final LinearLayout itemLayout = new LinearLayout(_context);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                itemLayout.setLayoutParams(itemLayoutParams);
                _topLayout.addView(itemLayout);

                View headerView = layoutInflater.inflate(R.layout.checklist_header, null);
                TextView headerTextView = headerView.findViewById(R.id.checklist_group_header);
                headerTextView.setText(item.getName());
                itemLayout.addView(headerView);

                final LinearLayout childrenLayout = new LinearLayout(_context);
                childrenLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams childrenLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                childrenLayout.setLayoutParams(childrenLayoutParams);
                // Groups start collapsed, matching the initial isCollapsed value used by the
                // header click handler.
                childrenLayout.setVisibility(View.GONE);
                itemLayout.addView(childrenLayout);

                // Mutable holder so the anonymous click listener can flip state captured in this
                // loop iteration; each group gets its own.
                final Helper.MutableBoolean isCollapsed = new Helper.MutableBoolean(true);
                final ImageView groupIndicator = headerView.findViewById(R.id.group_indicator);
                headerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isCollapsed.value = !isCollapsed.value;
                        if (isCollapsed.value) {
                            childrenLayout.setVisibility(View.GONE);
                            groupIndicator.setImageResource(R.drawable.ic_add_box_black_24dp);
                        } else {
                            childrenLayout.setVisibility(View.VISIBLE);
                            groupIndicator.setImageResource(R.drawable.ic_indeterminate_check_box_black_24dp);
                        }
                    }
                });

                AppCompatCheckBox groupUsingSwitch = headerView.findViewById(R.id.group_enable);
                // Attached before the setChecked call below, so restoring the initial state also
                // runs this listener when it differs from the box's default. At that moment
                // childrenLayout is still empty, which is why enable or disable is applied again
                // once the rows exist.
                groupUsingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        item.setUsing(isChecked);
                        if (isChecked) {
                            enableChecklist(childrenLayout);
                        } else {
                            disableChecklist(childrenLayout);
                        }

                        // change childs colors
                        for (CheckListItem child : item.children) {
                            // Only rows already built are recoloured; with the group now in or out
                            // of use, an unanswered row turns pink or white.
                            if (_children_views.containsKey(child.getId())) {
                                View childView = _children_views.get(child.getId());
                                checkHighlight(item, child, childView);
                            }
                        }
                    }
                });
                groupUsingSwitch.setChecked(item.isUsing());

                for (final CheckListItem child : item.children) {
                    final View childView = layoutInflater.inflate(R.layout.checklist_item, null);
                    // Stored so the group checkbox listener can find this row by id; a later child
                    // with the same id overwrites the entry.
                    _children_views.put(child.getId(), childView);

                    TextView txtName = childView.findViewById(R.id.position_name);
                    txtName.setText(child.getName());

                    final AppCompatCheckBox switchPositionYes = childView.findViewById(R.id.position_checkbox_yes);
                    final AppCompatCheckBox switchPositionNo = childView.findViewById(R.id.position_checkbox_no);
                    final EditText editAmount = childView.findViewById(R.id.position_amount);
                    // The amount field and its label stay invisible, but the field still follows
                    // the No box's state and feeds qty.
                    editAmount.setVisibility(View.INVISIBLE);
                    TextView textAmount = childView.findViewById(R.id.textView2);
                    textAmount.setVisibility(View.INVISIBLE);

                    // As with the group box, the listener is attached before the initial
                    // setChecked, so restoring the state also writes using and checked back into
                    // the item through checkCheckboxes.
                    switchPositionYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            checkCheckboxes(item, child, childView, true);
                        }
                    });
                    // Yes starts ticked only for an item that is both in use and checked; an
                    // unused item shows neither box ticked.
                    switchPositionYes.setChecked(child.isUsing() && child.isChecked());

                    switchPositionNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            checkCheckboxes(item, child, childView, false);
                            // The amount field is editable only while No is ticked.
                            editAmount.setEnabled(checked);
                        }
                    });
                    switchPositionNo.setChecked(child.isUsing() && !child.isChecked());
                    // Repeats the enable rule for the initial state, because the No listener fires
                    // only when setChecked actually changes the box.
                    editAmount.setEnabled(switchPositionNo.isChecked());

                    checkHighlight(item, child, childView);

                    editAmount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Non-numeric or empty text throws NumberFormatException, which is
                            // swallowed so qty keeps its last parsed value; e.g. clearing "5"
                            // leaves qty at 5.
                            try {
                                child.setQty(Integer.valueOf(editAmount.getText().toString()));
                            } catch (Exception ex) {
                                /* pass */
                            }
                        }
                    });
                    // Set after the watcher is attached, so the initial text is parsed back into
                    // qty as the same number.
                    editAmount.setText(String.valueOf(child.getQty()));

                    final EditText editComment = childView.findViewById(R.id.position_comment);
                    editComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            child.setComment(editComment.getText().toString());
                        }
                    });
                    // Also runs the watcher above, writing the displayed comment back into the
                    // item.
                    editComment.setText(child.getComment());

                    childrenLayout.addView(childView);
                }

                // Applied after the rows exist, because the group checkbox callback ran while
                // childrenLayout was still empty.
                if (item.isUsing()) {
                    enableChecklist(childrenLayout);
                } else {
                    disableChecklist(childrenLayout);
                }
            }
        }

        // for no-group elements
        View headerView = layoutInflater.inflate(R.layout.checklist_header_no_group, null);
        // Added even when there are no ungrouped items.
        _topLayout.addView(headerView);

        // Ungrouped rows mirror the grouped ones but pass a null parent, so checkHighlight always
        // treats them as required; they are not put into _children_views.
        for (final CheckListItem child : _items) {
            if ( ! child.isGroup()) {
                final View childView = layoutInflater.inflate(R.layout.checklist_item, null);

                TextView txtName = childView.findViewById(R.id.position_name);
                txtName.setText(child.getName());

                final AppCompatCheckBox switchPositionYes = childView.findViewById(R.id.position_checkbox_yes);
                final AppCompatCheckBox switchPositionNo = childView.findViewById(R.id.position_checkbox_no);
                final EditText editAmount = childView.findViewById(R.id.position_amount);
                editAmount.setVisibility(View.INVISIBLE);
                TextView textAmount = childView.findViewById(R.id.textView2);
                textAmount.setVisibility(View.INVISIBLE);

                switchPositionYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        checkCheckboxes(null, child, childView, true);
                    }
                });
                switchPositionYes.setChecked(child.isUsing() && child.isChecked());

                switchPositionNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        checkCheckboxes(null, child, childView, false);
                        editAmount.setEnabled(checked);
                    }
                });
                switchPositionNo.setChecked(child.isUsing() && !child.isChecked());
                editAmount.setEnabled(switchPositionNo.isChecked());

                checkHighlight(null, child, childView);

                editAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            child.setQty(Integer.valueOf(editAmount.getText().toString()));
                        } catch (Exception ex) {
                            /* pass */
                        }
                    }
                });
                editAmount.setText(String.valueOf(child.getQty()));

                final EditText editComment = childView.findViewById(R.id.position_comment);
                editComment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        child.setComment(editComment.getText().toString());
                    }
                });
                editComment.setText(child.getComment());

                _topLayout.addView(childView);
            }
        }
    }

    /**
     * Keeps Yes and No mutually exclusive and derives the item's state from the pair: Yes alone
     * gives using=true, checked=true; No alone gives using=true, checked=false; neither gives
     * using=false, checked=false. Unticking the other box fires that box's listener, which
     * re-enters here with the opposite flag, finds its box unticked and changes nothing more, so
     * the recursion stops after one step.
     */
    private void checkCheckboxes(@Nullable CheckListItem parent, @NonNull CheckListItem item, View itemView, boolean isOnYesClick) {
        AppCompatCheckBox checkBoxYes = itemView.findViewById(R.id.position_checkbox_yes);
        AppCompatCheckBox checkBoxNo = itemView.findViewById(R.id.position_checkbox_no);

        if (isOnYesClick) {
            if (checkBoxYes.isChecked()) {
                checkBoxNo.setChecked(false);
            }
        } else {
            if (checkBoxNo.isChecked()) {
                checkBoxYes.setChecked(false);
            }
        }

        item.setUsing(checkBoxYes.isChecked() || checkBoxNo.isChecked());
        item.setChecked(checkBoxYes.isChecked() && !checkBoxNo.isChecked());

        checkHighlight(parent, item, itemView);
    }

    /**
     * Pink marks a row that still needs an answer: the item is not in use and it is either
     * ungrouped (null parent) or its group is in use. E.g. group off with the row unanswered gives
     * white, and group on with the row unanswered gives pink.
     */
    private void checkHighlight(@Nullable CheckListItem parent, @NonNull CheckListItem item, View itemView) {
        RelativeLayout highlightLayout = itemView.findViewById(R.id.layout_highlight_wrapper);
        if ((parent == null || parent.isUsing()) && (! item.isUsing())) {
            highlightLayout.setBackgroundColor(ContextCompat.getColor(_context, R.color.lightpink));
        } else {
            highlightLayout.setBackgroundColor(ContextCompat.getColor(_context, R.color.white));
        }
    }

    /**
     * Walks the whole subtree recursively; edit fields lose focusability and checkboxes stop
     * taking clicks, while the ticked state and the items' values are left as they are.
     */
    public static void disableChecklist(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableChecklist((ViewGroup) child);
            } else if (child instanceof EditText) {
                child.setFocusable(false);
            } else if (child instanceof AppCompatCheckBox) {
                child.setClickable(false);
            }
        }
    }

    /**
     * Inverse of disableChecklist; setFocusableInTouchMode(true) also makes the field focusable
     * again.
     */
    private static void enableChecklist(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableChecklist((ViewGroup) child);
            } else if (child instanceof EditText) {
                child.setFocusableInTouchMode(true);
            } else if (child instanceof AppCompatCheckBox) {
                child.setClickable(true);
            }
        }
    }

    /**
     * Flattens _items in display order, each top-level entry followed by its children, so groups
     * and their children come before ungrouped items. The list is new, but the items in it are the
     * same objects the view edits.
     */
    public List<CheckListItem> getItems() {
        List<CheckListItem> result = new ArrayList<>();
        for (CheckListItem item : _items) {
            result.add(item);
            for (CheckListItem child : item.children) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Groups are added first so that children can find their parent in _items. Each group's
     * children list is cleared before the children are attached again.
     */
    private void setItemsGrouped(List<CheckListItem> items) {
        // Resets only the grouping; views built earlier are not touched.
        _items.clear();

        for (CheckListItem item : items) {
            if (item.isGroup()) {
                // Cleared so that calling setItems again with the same group objects does not
                // attach their children twice.
                item.children.clear();
                _items.add(item);
            }
        }

        for (CheckListItem item : items) {
            if (! item.isGroup()) {
                // An empty parent id marks an ungrouped item; these are appended after all groups.
                if (item.getParentId().isEmpty()) {
                    // no group element
                    _items.add(item);
                } else {
                    // group element
                    for (CheckListItem _item : _items) {
                        // The first group with a matching id takes the item; if no group matches,
                        // the item is left out of _items and gets no row.
                        if (_item.getId().equals(item.getParentId())) {
                            _item.children.add(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a flat list, such as the output of getItems, without any views. It returns false when
     * a group in use has a child (matched by parent id) that is not in use, or when an ungrouped
     * item is not in use; children of an unused group are ignored. E.g. group G in use with
     * children A answered and B not gives false, and with G off the result depends only on the
     * ungrouped items.
     */
    public static boolean isValid(List<CheckListItem> items) {
        for (CheckListItem item : items) {
            // check group
            if (item.isGroup() && item.isUsing()) {
                for (CheckListItem i : items) {
                    if (i.getParentId().equals(item.getId())) {
                        if (! i.isUsing()) {
                            return false;
                        }
                    }
                }
            }
            // check non-group
            if ( ! item.isGroup() && item.getParentId().isEmpty() && ! item.isUsing()) {
                return false;
            }
        }

        return true;
    }
}
