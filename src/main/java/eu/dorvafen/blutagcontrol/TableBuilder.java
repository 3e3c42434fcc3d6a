/*
 * Collects two-cell rows and turns them into a TableLayout whose rows alternate background colors
 * and whose two columns share the width by weight. Rows are added with addRow, usually as TextRow
 * instances that build FontTextView cells from the attribute set loaded in the constructor, and
 * build then creates the layout. Text sizes are read when a TextRow is created, so the size
 * setters must be called before the rows they should affect.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenrelia.font.FontTextView;

import java.util.ArrayList;

/** allows easy creation of tables
 */
public class TableBuilder
{
    public static class Row
    {
        /**
         * Both views must be set before build, which attaches them to a table row.
         */
        protected View leftView, rightView; // content of cells
    }

    /**
     * Column weights; because build gives the cells zero width, the columns split the row by these
     * weights, 1:1 by default.
     */
    protected float leftWeight = 1, rightWeight = 1;
    protected ArrayList<Row> rows = new ArrayList<>();
    /**
     * Zero means the cell keeps the FontTextView's default size.
     */
    private float leftTextSize = 0, rightTextSize = 0;
    protected int evenRowColor, oddRowColor, padding;
    protected TableLayout table;
    private Context context;
    private final AttributeSet attributes;

    public TableBuilder(Context context)
    {
        this.context = context;
        evenRowColor = context.getResources().getColor(android.R.color.darker_gray);
        oddRowColor = context.getResources().getColor(R.color.StandardBackgroundGray);
        padding = (int) context.getResources().getDimension(R.dimen.inputTextPadding);
        // Parsed once and shared by every cell a TextRow creates.
        attributes = Xml.asAttributeSet(context.getResources().getXml(R.xml.myriadpro_regular));
    }

    public void setRightTextSize(float fontSize)
    {
        rightTextSize = fontSize;
    }

    public TableLayout build()
    {
        TableLayout.LayoutParams tlParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        table = new TableLayout(context);
        table.setLayoutParams(tlParams);

        table.setPadding(padding, padding, padding, padding);
        TableRow.LayoutParams leftParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, leftWeight);
        TableRow.LayoutParams rightParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, rightWeight);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < rows.size(); ++i)
        {
            TableRow row = new TableRow(context);
            row.setLayoutParams(rowParams);
            // Row index 0 is even, so the first row is darker gray, the second uses the standard
            // background gray, and so on.
            row.setBackgroundColor(i % 2 == 0 ? evenRowColor : oddRowColor);
            row.setPadding(padding, padding, padding, padding);
            // first column

            View view = rows.get(i).leftView;
            view.setLayoutParams(leftParams);
            row.addView(view);

            // second column

            view = rows.get(i).rightView;
            view.setLayoutParams(rightParams);
            // This replaces any padding the right view had with a 3 pixel left inset.
            view.setPadding(3, 0, 0, 0);
            row.addView(view);
            table.addView(row);
        }
        return table;
    }

    /**
     * Inner class, so it is created through a builder instance and uses that builder's context,
     * attributes and text sizes.
     */
    public class TextRow extends Row
    {
        public TextRow(String leftCol, String rightCol)
        {
            FontTextView tv = new FontTextView(context, attributes);
            tv.setText(leftCol);
            if (leftTextSize > 0)
                tv.setTextSize(leftTextSize);
            leftView = tv;

            tv = new FontTextView(context, attributes);
            tv.setText(rightCol);
            if (rightTextSize > 0)
                tv.setTextSize(rightTextSize);
            rightView = tv;
        }
    }

    public TableBuilder addRow(Row oneRow)
    {
        rows.add(oneRow);
        return this;
    }
}
