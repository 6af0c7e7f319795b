/*
 * Builds a checklist from a flat list of items: group items become collapsible sections that hold
 * their children, and the remaining top-level items follow under a separate header. Each row has
 * Yes and No check boxes, a quantity field and a comment field. Their listeners write straight
 * back into the CheckListItem objects, so the items given to setItems are edited in place.
 * getItems and isValid read those same objects back, so call setItems first, let the user edit,
 * then read or validate.
 */
package ru.torledex.rszone.components;

import android.content.Context;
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

public class CheckListView extends LinearLayout {
    /**
     * Top-level items only, in display order: every group first, then every item with an empty
     * parent id; grouped children live in each group's children list.
     */
    private final List<CheckListItem> _items = new ArrayList<>();
    /**
     * Row view of each grouped child, keyed by item id, so the group switch listener can recolour
     * its rows; ungrouped rows are never registered here.
     */
    private final Map<String, View> _children_views = new HashMap<>();
    private final Context _context;

    /**
     * Inner container from checklist_layout that receives every generated header and row.
     */
    private LinearLayout _topLayout;

    /**
     * Every constructor runs initLayout, so _topLayout is set before setItems or removeAllViews
     * can use it.
     */
    public CheckListView(Context context) {
        super(context);
        this._context = context;
        initLayout();
    }

    public CheckListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        initLayout();
    }

    public CheckListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this._context = context;
        initLayout();
    }

    /**
     * Clears only the generated rows inside _topLayout and keeps the inflated checklist_layout
     * wrapper, so a later setItems can add into the same container.
     */
    @Override
    public void removeAllViews() {
        _topLayout.removeAllViews();
    }

    /**
     * Inflating with this as root attaches checklist_layout to this view, which is why
     * findViewById can locate the container right after.
     */
    private void initLayout() {
        inflate(_context, R.layout.checklist_layout, this);

        _topLayout = (LinearLayout) findViewById(R.id.checklist_layout);
    }

    /**
     * Grouping must come first because createItemsLayout walks _items and each group's children
     * list. Rows are appended to _topLayout and nothing is removed here.
     */
    public void setItems(List<CheckListItem> items) {
        setItemsGrouped(items);
        createItemsLayout();
    }

    /**
     * Makes two passes over _items: the first builds every group section, the second builds the
     * ungrouped rows under their own header, so groups always appear above ungrouped items
     * whatever the input order.
     */
    private void createItemsLayout() {
        LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Сначала создаем элементы для групп, затем для несгруппированных элементов
        for (final CheckListItem item: _items) {
            // Если есть группы
            if (item.isGroup()) {
                // One vertical wrapper per group holds the header row and, below it, the children
                // container.
                LinearLayout itemLayout = new LinearLayout(_context);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                _topLayout.addView(itemLayout);

                // Создаем шапку чеклиста
                final View v = layoutInflater.inflate(R.layout.checklist_header, null);

                TextView headerTextView = (TextView) v.findViewById(R.id.checklist_group_header);
                headerTextView.setText(item.getName());

                itemLayout.addView(v);

                // Расширяющийся обвес для группы
                final LinearLayout childrenLayout = new LinearLayout(_context);
                childrenLayout.setOrientation(LinearLayout.VERTICAL);
                childrenLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // По умодчанию его скрываем, а раскрываем при нажатии на шапку.
                childrenLayout.setVisibility(View.GONE);
                itemLayout.addView(childrenLayout);

                // Нажатие на шапку группы сворачивает / разворачивает ее обвес
                final Helper.MutableBoolean isCollapsed = new Helper.MutableBoolean(true);
                final ImageView groupIndicator = (ImageView) v.findViewById(R.id.group_indicator);
                // isCollapsed starts true to match the GONE children container, so the first tap
                // expands the group and swaps the indicator icon.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isCollapsed.value = !isCollapsed.value;

                        if (isCollapsed.value) {
                            // убирем обвес и показываем индикатор свернутого состояния
                            childrenLayout.setVisibility(View.GONE);
                            groupIndicator.setImageResource(R.drawable.ic_add_box_black_24dp);
                        } else {
                            // показываем обвес и индикатор развернутого состояния
                            childrenLayout.setVisibility(View.VISIBLE);
                            groupIndicator.setImageResource(R.drawable.ic_indeterminate_check_box_black_24dp);
                        }
                    }
                });

                // Включение группы делает ее дочерние элементы доступными, отключение - недоступными
                final AppCompatCheckBox groupUsingSwitch = (AppCompatCheckBox) v.findViewById(R.id.group_enable);
                // Turning a group on or off stores the state on the group item, locks or unlocks
                // every control in its children container and recolours the children, because
                // checkHighlight depends on whether the parent is used.
                groupUsingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        item.setUsing(isChecked);
                        if (isChecked) {
                            enableChecklist(childrenLayout);
                        } else {
                            disableChecklist(childrenLayout);
                        }

                        // Rows not yet registered in _children_views are skipped, which happens
                        // when this listener fires from setChecked below before the children are
                        // built.
                        for (CheckListItem child: item.children) {
                            if (_children_views.containsKey(child.getId())) {
                                View childView = _children_views.get(child.getId());
                                checkHighlight(item, child, childView);
                            }
                        }
                    }
                });
                // The listener is attached first, so a change of state here already runs it. The
                // container is still empty at this point, which is why the enable or disable step
                // is repeated after the children are added.
                groupUsingSwitch.setChecked(item.isUsing());

                // Если это группа, то находим для нее дочерние
                for (final CheckListItem child : item.children) {
                    // создаем элемент для дочернего item
                    final View childView = layoutInflater.inflate(R.layout.checklist_item, null);
                    // Registered before any listener can fire, so the group switch can reach this
                    // row later.
                    _children_views.put(child.getId(), childView);

                    TextView txtName = (TextView) childView.findViewById(R.id.position_name);
                    txtName.setText(child.getName());

                    final AppCompatCheckBox switchPositionYes = (AppCompatCheckBox) childView.findViewById(R.id.position_checkbox_yes);
                    final AppCompatCheckBox switchPositionNo = (AppCompatCheckBox) childView.findViewById(R.id.position_checkbox_no);
                    final EditText editAmount = (EditText) childView.findViewById(R.id.position_amount);

                    // Задаем работу логики чекбоксов
                    switchPositionYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            checkCheckboxes(item, child, childView, true);
                        }
                    });
                    // A checked Yes box here runs checkCheckboxes, which writes using=true and
                    // checked=true back to the child, the same values it already held.
                    switchPositionYes.setChecked(child.isUsing() && child.isChecked());

                    switchPositionNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            checkCheckboxes(item, child, childView, false);
                            // The quantity can only be edited while No is ticked; ticking Yes
                            // clears No through checkCheckboxes, and that change locks the field
                            // again.
                            editAmount.setEnabled(isChecked);
                        }
                    });

                    // For a used item with checked=false this ticks No, and its listener then sets
                    // using=true, checked=false and unlocks the quantity field. An unused item
                    // leaves both boxes as they are.
                    switchPositionNo.setChecked(child.isUsing() && !child.isChecked());
                    editAmount.setEnabled(switchPositionNo.isChecked());

                    // Подсвечиваем фоном нужный элемент в зависимости от состояния чекбоксов
                    checkHighlight(item, child, childView);

                    // Задаем события на изменение значений в полях
                    editAmount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Text that is not a valid int, such as an empty field or a number too
                            // large for an int, throws and is ignored, so qty keeps the last value
                            // that parsed.
                            try {
                                child.setQty(Integer.valueOf(editAmount.getText().toString()));
                            } catch (Exception ex) { }
                        }
                    });
                    // The watcher is already attached, so filling in the field also runs it and
                    // writes the same quantity back to the item.
                    editAmount.setText(String.valueOf(child.getQty()));

                    final EditText editComment = (EditText) childView.findViewById(R.id.position_comment);
                    editComment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit overwrites the comment with the full field text.
                            child.setComment(editComment.getText().toString());
                        }
                    });
                    editComment.setText(child.getComment());

                    // Добавляем элемент в layout
                    childrenLayout.addView(childView);
                }

                // Done after all child rows exist so that their check boxes and fields pick up the
                // group's current state; a group that is off leaves its children locked.
                if (item.isUsing()) {
                    enableChecklist(childrenLayout);
                } else {
                    disableChecklist(childrenLayout);
                }
            }
        }

        // Теперь тоже самое для отдельных, не сгруппированных(!) элементов
        // Создаем шапку чеклиста
        final View v = layoutInflater.inflate(R.layout.checklist_header_no_group, null);
        // This header is added even when there are no ungrouped items.
        _topLayout.addView(v);

        for (final CheckListItem item : _items) {
            if (!item.isGroup()) {
                // создаем элемент для item
                final View childView = layoutInflater.inflate(R.layout.checklist_item, null);

                TextView txtName = (TextView) childView.findViewById(R.id.position_name);
                txtName.setText(item.getName());

                final AppCompatCheckBox switchPositionYes = (AppCompatCheckBox) childView.findViewById(R.id.position_checkbox_yes);
                final AppCompatCheckBox switchPositionNo = (AppCompatCheckBox) childView.findViewById(R.id.position_checkbox_no);
                final EditText editAmount = (EditText) childView.findViewById(R.id.position_amount);

                // Задаем работу логики чекбоксов
                switchPositionYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // A null parent makes checkHighlight treat the row as top-level, so an
                        // unused ungrouped row is always highlighted.
                        checkCheckboxes(null, item, childView, true);
                    }
                });
                // Same set-up order as for grouped children: listeners first, then the initial
                // state, so the item's using and checked values are written back through
                // checkCheckboxes.
                switchPositionYes.setChecked(item.isUsing() && item.isChecked());

                switchPositionNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        checkCheckboxes(null, item, childView, false);
                        editAmount.setEnabled(isChecked);
                    }
                });

                switchPositionNo.setChecked(item.isUsing() && !item.isChecked());
                editAmount.setEnabled(switchPositionNo.isChecked());

                // Подсвечиваем фоном нужный элемент в зависимости от состояния чекбоксов
                checkHighlight(null, item, childView);

                // Задаем событие на изменение значения в поле
                editAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            item.setQty(Integer.valueOf(editAmount.getText().toString()));
                        } catch (Exception ex) { }
                    }
                });
                // Filling in the field runs the watcher above, which stores the same quantity back
                // on the item.
                editAmount.setText(String.valueOf(item.getQty()));

                final EditText editComment = (EditText) childView.findViewById(R.id.position_comment);
                editComment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        item.setComment(editComment.getText().toString());
                    }
                });
                editComment.setText(item.getComment());

                // Добавляем элемент в layout
                _topLayout.addView(childView);
            }
        }
    }

    /**
     * Keeps Yes and No mutually exclusive and turns the pair into the item's state, then refreshes
     * the row colour. isOnYesClick tells which box changed, so only the other one is cleared.
     */
    private void checkCheckboxes(CheckListItem parent, CheckListItem item, View itemView, boolean isOnYesClick) {
        AppCompatCheckBox cbYes = (AppCompatCheckBox) itemView.findViewById(R.id.position_checkbox_yes);
        AppCompatCheckBox cbNo = (AppCompatCheckBox) itemView.findViewById(R.id.position_checkbox_no);

        // Clearing the other box fires that box's own listener, which runs this method again. For
        // example, with No ticked and Yes tapped, No is cleared, and the nested call writes
        // using=true, checked=true before this call writes the same values.
        if (isOnYesClick) {
            if (cbYes.isChecked()) {
                cbNo.setChecked(false);
            }
        } else {
            if (cbNo.isChecked()) {
                cbYes.setChecked(false);
            }
        }

        // Three states result: neither box ticked means using=false; Yes means using=true,
        // checked=true; No means using=true, checked=false.
        item.setUsing(cbYes.isChecked() || cbNo.isChecked());
        item.setChecked(cbYes.isChecked() && !cbNo.isChecked());
        checkHighlight(parent, item, itemView);
    }

    /**
     * A row is pink when its item is unused and either it has no parent or its parent group is
     * used. For example, an unticked child of a group that is off stays white because its parent
     * is not used.
     */
    private void checkHighlight(CheckListItem parent, CheckListItem item, View itemView) {
        RelativeLayout highlightLayout = (RelativeLayout) itemView.findViewById(R.id.layout_highlight_wrapper);
        if ((parent == null || parent.isUsing()) && !item.isUsing()) {
            highlightLayout.setBackgroundColor(ContextCompat.getColor(_context, R.color.lightpink));
        } else {
            highlightLayout.setBackgroundColor(ContextCompat.getColor(_context, R.color.white));
        }
    }

    /**
     * Walks the whole subtree. Fields stop taking focus and check boxes stop responding to taps;
     * all other views, such as name labels, are left as they are.
     */
    public static void disableChecklist(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableChecklist((ViewGroup) child);
            } else if (child instanceof EditText) {
                // Nested layouts are checked first, so the EditText and check box branches only
                // see leaf views.
                child.setFocusable(false);
            } else if (child instanceof AppCompatCheckBox) {
                child.setClickable(false);
            }
        }
    }

    /**
     * Mirrors disableChecklist for the same view types.
     */
    private static void enableChecklist(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableChecklist((ViewGroup) child);
            } else if (child instanceof EditText) {
                // Enabling focus in touch mode also makes the view focusable again, undoing
                // setFocusable(false).
                child.setFocusableInTouchMode(true);
            } else if (child instanceof AppCompatCheckBox) {
                child.setClickable(true);
            }
        }
    }

    /**
     * Returns a flat copy built from _items: each top-level item followed directly by its
     * children. For example, group G with children a and b plus ungrouped x gives [G, a, b, x].
     * Children whose parent was never found are not included.
     */
    public List<CheckListItem> getItems() {
        List<CheckListItem> result = new ArrayList<>();
        for (CheckListItem parent : _items) {
            result.add(parent);
            // Every item's children list is appended, not only those of groups.
            for (CheckListItem child : parent.children) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Groups are collected first so that each child can find its parent wherever it appears in the
     * input. A child whose parent id matches no group is dropped and is not shown. An item with an
     * empty parent id stays top-level. Each group's children list is cleared before the children
     * are attached again.
     */
    private void setItemsGrouped(List<CheckListItem> items) {
        // Clearing first lets a repeated setItems rebuild the structure from the new list alone.
        _items.clear();

        for (CheckListItem item : items) {
            if (item.isGroup()) {
                item.children.clear();
                _items.add(item);
            }
        }

        for (CheckListItem item : items) {
            if (!item.isGroup()) {
                // An empty parent id marks a top-level item.
                if (item.getParentId().isEmpty()) {
                    _items.add(item);
                } else {
                    // The search walks _items, which by now also holds ungrouped items added
                    // earlier in this loop. The first item with a matching id receives the child,
                    // and the break stops it from being attached twice when ids repeat.
                    for (CheckListItem pCheckListItem : _items) {
                        if (pCheckListItem.getId().equals(item.getParentId())) {
                            pCheckListItem.children.add(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a flat list such as the one getItems returns. It is valid only when every used group
     * has all its children used and every ungrouped top-level item is used; the scan stops at the
     * first failure.
     */
    public static boolean isValid(List<CheckListItem> items) {
        for (CheckListItem item : items) {
            // для каждой включенной группы надо проверить, что активированы все ее дочерние элементы
            if (item.isGroup() && item.isUsing()) {
                // Children are found by parent id across the whole list, so this check is
                // quadratic in the list size. The children of a group that is off are never
                // checked.
                for (CheckListItem child: items) {
                    if (child.getParentId().equals(item.getId()) && !child.isUsing()) {
                        return false;
                    }
                }
            }
            // также нужно проверить, что активированы все основные (не сгруппированные) элементы
            else if (!item.isGroup() && item.getParentId().isEmpty() && !item.isUsing()) {
                // Reached for a top-level item that is not a group when neither box is ticked.
                // Grouped children have a non-empty parent id and are checked only through their
                // group above.
                return false;
            }
        }
        // An empty list, or one whose groups are all off and whose top-level items are all used,
        // counts as valid.
        return true;
    }
};
