/*
 * A transparent Android view that keeps a list of movable texts and a set of selected texts, and
 * edits them through touch. Texts enter through setTexts, addText or state restore and are
 * converted from TextContent by TextConverter. Each change to the list, the selection or the view
 * size ends in updateSelection, which resizes the selected texts and schedules a redraw; onDraw
 * then paints every text and outlines the selected ones with borderPaint. Selection changes are
 * reported through the single listener. The texts, selected ids and flags survive instance-state
 * saving.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.drawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import drawing.DrawableText;
import drawing.PointF;
import drawing.TextBounds;
import drawing.TextFrame;
import drawing.ViewSize;

import editor.SavedData;
import editor.SavedState;
import editor.TextEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import mapping.TextConverter;

import model.TextContent;

/**
 * The texts list holds draw order and hit-test order, and the selection set holds references into
 * that same list, so both must be replaced together, as onRestoreInstanceState does.
 */
public final class DrawableViewImpl extends View implements TextEditor {
    /**
     * Text under the finger from ACTION_DOWN until ACTION_UP; null when the press missed every
     * visible text.
     */
    public DrawableText activeText;
    /**
     * Set by a move with an active text; ACTION_UP reads it to tell a tap from a drag.
     */
    public boolean dragged;
    public boolean hasChanges;
    public boolean inputEnabled = true;
    /**
     * True only when the current press added its text to the selection, so the matching ACTION_UP
     * keeps that text selected.
     */
    public boolean newlySelected;
    public final Paint borderPaint;
    public Set<DrawableText> selection;
    public Function0<Unit> textSelectionListener;
    public ArrayList<DrawableText> texts;
    /**
     * Once true, setTexts ignores later calls, so a restored or edited list is not overwritten by
     * a second load.
     */
    public boolean textsLoaded;

    public DrawableViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        this.texts =  new ArrayList();
        this.selection = new LinkedHashSet();
        this.borderPaint = new Paint();
        // setSaveEnabled lets the framework call onSaveInstanceState and onRestoreInstanceState
        // for this view.
        setBackgroundColor(0x0);
        setSaveEnabled(true);
    }

    // Exposes the current view size to other classes.
    public static final ViewSize viewSizeOf(DrawableViewImpl view) {
        return view.getViewSize();
    }

    private final ViewSize getViewSize() {
        return new ViewSize(getWidth(), getHeight());
    }

    /**
     * A text that the converter maps to null is dropped with no notification; otherwise it is
     * appended on top in draw order and also selected.
     */
    public final void addText(TextContent drawableText, LinkedHashMap linkedHashMap) {
        Intrinsics.checkNotNullParameter(drawableText, "drawableText");
        DrawableText created = TextConverter.toDrawableText(drawableText, linkedHashMap);
        if (created == null) {
            return;
        }
        created.setViewSize(getViewSize());
        this.texts.add(created);
        this.selection.add(created);
        notifySelectionChanged();
        updateSelection();
    }

    /**
     * Only the first text with an equal key is selected and made visible. The listener is notified
     * and the view redrawn even when no key matches.
     */
    public final void selectByKey(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Iterator<DrawableText> iterator = this.texts.iterator();
        DrawableText found = null;
        while (iterator.hasNext()) {
            DrawableText next = iterator.next();
            if (Intrinsics.areEqual(next.key, key)) {
                found = next;
                break;
            }
        }
        if (found != null) {
            found.visible = true;
            found.setViewSize(getViewSize());
            this.selection.add(found);
        }
        notifySelectionChanged();
        updateSelection();
    }

    public final void notifySelectionChanged() {
        Function0<Unit> function0 = this.textSelectionListener;
        if (function0 != null) {
            function0.invoke();
        }
    }

    /**
     * Later calls with textsLoaded already true do nothing, including calls with a different list.
     * Entries the converter maps to null are skipped, so the stored list can be shorter than the
     * input.
     */
    public final void setTexts(List list, LinkedHashMap linkedHashMap) {
        Intrinsics.checkNotNullParameter(list, "texts");
        if (!this.textsLoaded) {
            this.texts.clear();
            ArrayList arrayList = this.texts;
            Iterable<TextContent> iterable = list;
            Collection arrayList2 = new ArrayList();
            for (TextContent drawableText : iterable) {
                DrawableText drawableText1 = TextConverter.toDrawableText(drawableText, linkedHashMap);
                if (drawableText1 != null) {
                    arrayList2.add(drawableText1);
                }
            }
            arrayList.addAll((List) arrayList2);
            this.textsLoaded = true;
            for (DrawableText texts2 : this.texts) {
                texts2.setViewSize(getViewSize());
            }
            updateSelection();
        }
    }

    /**
     * Sizes are pushed only to selected texts here; unselected ones get theirs in setTexts,
     * selectByKey, addText and onSizeChanged.
     */
    public final void updateSelection() {
        for (DrawableText text : this.selection) {
            text.setViewSize(getViewSize());
        }
        invalidate();
    }

    /**
     * The selection is cleared whether input is being turned on or off.
     */
    public void setInputEnabled(boolean z) {
        this.inputEnabled = z;
        this.selection.clear();
        notifySelectionChanged();
        updateSelection();
    }

    @Override
    public void setOnTextSelectionChangeListener(Function0<Unit> onTextSelectionChange) {
        Intrinsics.checkNotNullParameter(onTextSelectionChange, "onTextSelectionChange");
        this.textSelectionListener = onTextSelectionChange;
    }

    @Override
    public boolean getHasChanges() {
        return this.hasChanges;
    }

    public boolean getInputEnabled() {
        return this.inputEnabled;
    }

    /**
     * The result follows the selection set's iteration order, not the order of the texts list.
     */
    @Override
    public List<TextContent> getSelectedTexts() {
        Iterable<DrawableText> selection2 = this.selection;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(selection2, 10));
        for (DrawableText drawableText : selection2) {
            arrayList.add(TextConverter.toTextContent(drawableText));
        }
        return arrayList;
    }

    @Override
    public List<TextContent> getTexts() {
        Iterable<DrawableText> texts2 = this.texts;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(texts2, 10));
        for (DrawableText drawableText : texts2) {
            arrayList.add(TextConverter.toTextContent(drawableText));
        }
        return arrayList;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Texts later in the list are drawn over earlier ones; passing a null paint leaves an
        // unselected text without a border.
        for (DrawableText a2 : this.texts) {
            a2.draw(canvas, this.selection.contains(a2) ? this.borderPaint : null);
        }
        super.onDraw(canvas);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable parcelable) {
        SavedState savedState;
        if (parcelable instanceof SavedState) {
            savedState = (SavedState) parcelable;
        } else {
            savedState = null;
        }
        // Only a SavedState carries data for this view; for any other parcelable, null is passed
        // to the superclass and nothing else is restored.
        super.onRestoreInstanceState(savedState != null ? savedState.getSuperState() : null);
        if (savedState != null) {
            SavedData savedData = savedState.data;
            if (!(savedData == null)) {
                this.texts = (ArrayList<DrawableText>) CollectionsKt.toMutableList((Collection) savedData.texts);
                this.textsLoaded = savedData.textsLoaded;
                this.inputEnabled = savedData.inputEnabled;
                setHasChanges(savedData.hasChanges);
                ArrayList<DrawableText> selected = new ArrayList<>();
                for (DrawableText text : this.texts) {
                    // Selection is rebuilt by id against the restored list, so the selected
                    // objects are the same instances that are drawn and hit-tested; saved ids with
                    // no matching text are ignored.
                    if (savedData.selectedIds.contains(text.id)) {
                        selected.add(text);
                    }
                }
                this.selection = CollectionsKt.toMutableSet(selected);
                notifySelectionChanged();
                updateSelection();
            }
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Returning false while input is disabled leaves the gesture unconsumed, so this view gets
        // none of its following events.
        if (!this.inputEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // Action codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; any other action
        // skips straight to the redraw.
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    DrawableText active = this.activeText;
                    if (active != null) {
                        active.moveTo(x, y);
                        this.dragged = true;
                        setHasChanges(true);
                        // Dragging works on one text at a time: once a move happens, every other
                        // selected text is dropped from the selection.
                        if (this.selection.size() > 1) {
                            Iterator<DrawableText> selection2 = (Iterator<DrawableText>)this.selection.iterator();
                            while (selection2.hasNext()) {
                                Object next = selection2.next();
                                if (!Intrinsics.areEqual((DrawableText)next, active)) {
                                    selection2.remove();
                                }
                            }
                            notifySelectionChanged();
                        }
                    }
                }
            } else {
                DrawableText active2 = this.activeText;
                if (active2 != null) {
                    // A plain tap on a text that was already selected deselects it, so taps toggle
                    // selection. A drag, or the press that first selected it, keeps it selected.
                    if (!this.dragged && !this.newlySelected) {
                        this.selection.remove(active2);
                    }
                    notifySelectionChanged();
                }
                this.activeText = null;
            }
        } else {
            // The first visible text in list order that passes the hit test wins, even if a later,
            // top-drawn text also covers the point.
            Iterator<DrawableText> texts2 = this.texts.iterator();
            DrawableText touched = null;
            while (texts2.hasNext()) {
                DrawableText text = texts2.next();
                if (text.visible) {
                    TextFrame frame = text.getGeometry().frame;
                    float padding = text.getPadding();
                    TextBounds bounds = frame.bounds;
                    PointF topLeft = bounds.topLeft;
                    PointF topRight = bounds.topRight;
                    // Signed distances of the touch point to the four edges of the text's bounds.
                    PointF top = TextBounds.direction(topLeft, topRight);
                    // Each value combines the touch coordinates with an edge direction and a
                    // corner of that edge; the test below compares all four with the text's
                    // padding.
                    float topDistance = top.x * y + top.y * x - (topLeft.y * top.x + topLeft.x * top.y);
                    PointF bottomLeft = bounds.bottomLeft;
                    PointF left = TextBounds.direction(topLeft, bottomLeft);
                    float leftDistance = left.x * y + left.y * x - (topLeft.y * left.x + topLeft.x * left.y);
                    PointF bottomRight = bounds.bottomRight;
                    PointF right = TextBounds.direction(topRight, bottomRight);
                    float rightDistance = right.x * y + right.y * x - (topRight.y * right.x + topRight.x * right.y);
                    PointF bottom = TextBounds.direction(bottomRight, bottomLeft);
                    float bottomDistance = bottom.x * y + bottom.y * x - (bottomRight.y * bottom.x + bottomRight.x * bottom.y);
                    float negativePadding = -padding;
                    // The point counts as inside when the top, bottom and right values are at most
                    // minus the padding and the left value is at least the padding.
                    if (negativePadding >= topDistance && negativePadding >= bottomDistance
                            && padding <= leftDistance && negativePadding >= rightDistance) {
                        touched = text;
                        break;
                    }
                }
            }
            this.newlySelected = false;
            Set<DrawableText> selection3 = this.selection;
            if (touched != null) {
                // Set.add returns false for a text that was already selected, so newlySelected
                // stays false and a tap on it can deselect it on ACTION_UP.
                this.newlySelected = selection3.add(touched);
            } else {
                // Pressing empty space clears the whole selection.
                selection3.clear();
            }
            this.activeText = touched;
            this.dragged = false;
            notifySelectionChanged();
        }
        updateSelection();
        // Returning true for every action while input is enabled keeps the later move and up
        // events of the gesture coming to this view.
        return true;
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable saveState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(saveState);
        ArrayList texts2 = this.texts;
        Iterable<DrawableText> selection2 = this.selection;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(selection2, 10));
        for (DrawableText drawableText : selection2) {
            // Selected texts are stored by id, not by reference, so onRestoreInstanceState can
            // match them against the restored list.
            arrayList.add(Long.valueOf(drawableText.id));
        }
        savedState.data = new SavedData(texts2, CollectionsKt.toSet(arrayList), this.inputEnabled, getHasChanges(), this.textsLoaded);
        return savedState;
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // Every text, selected or not, receives the new size.
        for (DrawableText drawableText : this.texts) {
            drawableText.setViewSize(getViewSize());
        }
        Paint paint = this.borderPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-0xff0100);
        // The border dashes are 20 pixels drawn and 10 pixels skipped, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{20.0f, 10.0f}, 0.0f));
        // Stroke width scales with the view: a getDimension of 1080 gives a 3.6 pixel dashed
        // outline.
        paint.setStrokeWidth(getViewSize().getDimension() / 300.0f);
        updateSelection();
    }

    /**
     * Set by dragging and by state restore; nothing in this view clears it.
     */
    public void setHasChanges(boolean z) {
        this.hasChanges = z;
    }

}
