/*
 * Runs a calculator sheet of rows, each with a name, an expression and a result evaluated with
 * exp4j; an earlier row's result can be linked into a later expression as a MyRepSpan that recalc
 * rewrites with that row's current value. On-screen keys feed buttextsend, which edits the last
 * focused expression (prevFocus) at the remembered selection. Each edit reaches
 * ExprText_afterTextChanged, which recalculates from the edited row down and appends a row below
 * the last one; blockAfterTextChangedEvent and reCalculation keep programmatic edits from
 * re-entering. Sheets live in SQLite tables listed in TABLES_LIST, written by recalc's saving mode
 * and read by load_sht, and first_launch runs a staged guide keyed by STG.
 */
package com.rennorio.explinecalc;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Rows live in mContainerView in display order. A row's index there is its identity for links,
 * name hints, saved link records and the colours intIndToRGBCol picks, so inserting or deleting a
 * row shifts every later index.
 */
public class MainActivity extends Activity {
    /**
     * Guide stage: 0 means no guide is running, and first_launch draws the stage whose position
     * equals this value. onIntroClick adds one, onskipClick jumps to 100, and onDestroy saves the
     * working sheet only while it is 0. Being static, it keeps its value across instances of this
     * activity in the same process.
     */
    private static int STG = 0;
    /**
     * Expression field that key presses, result taps and add-after act on. It is set when an
     * expression field gains focus, is clicked or changes, and buttextsend expects it to be an
     * EditTextSelectable.
     */
    private View prevFocus;
    /**
     * Floating text near the finger that shows the characters around the touch point while
     * selecting in an expression field; it is emptied when the finger lifts.
     */
    private TextView floatTV;
    /**
     * Layer above the key grid. onCreate sizes it to three fifths of the space below the sheet
     * name, and the selection handler sets its ring fields (radius, radius2, ax, ay, paint2)
     * before calling animate().
     */
    private floaTextVw RlfloatTV;
    /**
     * Opened once in onCreate and used for every sheet table and for TABLES_LIST; onDestroy closes
     * the helper.
     */
    private SQLiteDatabase WritableDatabase;
    private dbHlp mDatabaseHelper;
    FrameLayout frame;
    GestureDetector mGestureDetector;
    /**
     * Draws its text in place with an underline, plus an optional small label above it. It is used
     * for links in an expression (exprInst is the linked row), for function names (no row) and
     * for results (superText holds the full value). The reported width is the text's own width, so
     * the span never changes layout.
     */
    public static class MyRepSpan extends ReplacementSpan {
        /**
         * Underline colour. recalc and AddLnk take it from intColors at the wrap count of the
         * linked row index, so rows 3 and 11 share a text colour but get underlines intColors[0]
         * and intColors[1].
         */
        public int lineColor;
        /**
         * Colour of the text itself: intColors at the linked row index wrapped into 0..7.
         */
        public int textColor;
        /**
         * Label drawn above the text: the linked row's short name for links, the full-precision
         * value for results when SHOW_EXP is on, "lost" for a link whose row is gone, or empty for
         * none.
         */
        public String superText = "";
        /**
         * Label text size; 0 means half the paint's size at draw time.
         */
        public float txSz_ = 0;
        /**
         * Value plus name that recalc stored when it created this link. The next recalc compares
         * it with the linked row's current value and name to tell whether the row holding the link
         * needs evaluating again.
         */
        public String prev_val = "";
        /**
         * Set when a positive label size is given, which recalc does only for results shown with
         * their exponent form; the label is then drawn in three colour runs.
         */
        boolean superText_col = false;
        /**
         * Three ascending end offsets into superText for those runs, as Evaluate3 fills colrspos:
         * white up to the first, gray up to the second, white up to the third.
         */
        int [] superText_formData;
        /**
         * Row whose result this span stands for; null for function names, results and lost links.
         */
        public ViewGroup exprInst;
        /**
         * A positive superText_ht both fixes the label size and turns on the three-run drawing, so
         * links and function names are built with 0.
         */
        public MyRepSpan(int lineColor, int textColor, ViewGroup exprInst, String superText_, float superText_ht, int [] superText_formData_) {
            super();
            this.lineColor = lineColor;
            this.textColor = textColor;
            this.exprInst = exprInst;
            superText = superText_;
            txSz_ = superText_ht;
            superText_formData = superText_formData_;
            if(superText_ht>0){superText_col=true;}
        }
        /**
         * Measures the text, draws the underline 4 px above the line bottom across that width,
         * then the text on the baseline y, then the optional label in the top part of the line.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Width taken before the label shrinks the paint, so centring uses the span's own
            // width.
            float textwidth = measureText(paint, text, start, end);
            // The underline uses lineColor and the text textColor. A -1 passed for either is
            // Color.WHITE.
            paint.setColor(lineColor);
            paint.setStrokeWidth(4);
            float mt = measureText(paint, text, start, end);
            canvas.drawLine(x, bottom - 4, x + mt, bottom - 4, paint);
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, y, paint);
            // An empty label skips all of the label drawing.
            if(!superText.equals("")){
                // The label width is measured at the full text size, before setTextSize below
                // shrinks the paint.
                float superTextWd = paint.measureText(superText);
                paint.setColor(Color.WHITE);
                float txSz;
                // An explicit size (recalc passes 25) wins; otherwise the label is half the text
                // size.
                if(txSz_>0) {
                    txSz = txSz_;
                } else {
                    txSz = paint.getTextSize()/2;
                }
                paint.setTextSize(txSz);
                // Centres a half-size label over the text: a label measured at full size is about
                // twice its drawn width, so a quarter of it is half the drawn width. Text 100 px
                // wide with a label measuring 80 px gives an offset of 50 - 20 = 30. A label wider
                // than the text starts at the left edge.
                float superTextDX = (textwidth/2-superTextWd/4);
                if(superTextDX<0){superTextDX=0;}
                // Three-run label, left aligned with the text near the top of the line. For 1/3
                // with 4 digits Evaluate3 gives "3.3333333333e-1" with offsets 5, 12 and 15, so
                // "3.333" is white, "3333333" gray and "e-1" white.
                if(superText_col){
                    int i = top+5;
                    String superText_1 = superText.substring(0, superText_formData[0]);
                    float superText_1w = paint.measureText(superText_1);

                    String superText_2 = superText.substring(superText_formData[0], superText_formData[1]);
                    float superText_2w = paint.measureText(superText_2);

                    String superText_3 = superText.substring(superText_formData[1], superText_formData[2]);

                    canvas.drawText(superText_1, x+0, i+(float)0.1*txSz, paint);
                    paint.setColor(Color.GRAY);
                    canvas.drawText(superText_2, x+superText_1w, i+(float)0.1*txSz, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(superText_3, x+superText_1w+superText_2w, i+(float)0.1*txSz, paint);
                } else {
                    // Single-run label, its baseline about half the label size below the line top.
                    canvas.drawText(superText, x+superTextDX, top + (float)0.52 * txSz, paint);
                }
            }
        }
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(measureText(paint, text, start, end));
        }

        private float measureText(Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }
    }
    /**
     * Locale separators chosen in onCreate. GroupingSeparator is what num_format puts between
     * thousands, which Evaluate3 turns into spaces. decSeparator2 is the decimal separator written
     * as a regular expression for String.split, where a bare "." would match any character.
     */
    String GroupingSeparator;
    String decSeparator;
    String decSeparator2;
    private LinearLayout mContainerView;
    /**
     * True while recalc runs. recalc returns at once when it is already set, and
     * ExprText_afterTextChanged ignores the edits recalc's own setText calls cause.
     */
    private boolean reCalculation = false;


    private List<Integer> AddAftIndPth = new ArrayList<>();
    /**
     * Paths from a row's root down to its name field, expression field and result view, stored
     * leaf first by findChildIndPath and followed by getChildByIndPath. Each inflateEditRow
     * rebuilds them from the new row, which works because every row comes from the same layout.
     */
    private List<Integer> ExprNmIndPth = new ArrayList<>();
    private List<Integer> ExprTextIndPth = new ArrayList<>();
    private List<Integer> ResTextIndPth = new ArrayList<>();


    /**
     * Set around programmatic edits (loading, link insertion, paste clean-up, name and expression
     * handling) so the text watchers neither recalc nor add rows in the middle of them; load_sht
     * clears it again even when loading fails.
     */
    private boolean blockAfterTextChangedEvent = false;
    /**
     * Eight RGB colours, turned into intColors in onCreate; which one a row or bracket gets is
     * decided by intIndToRGBCol.
     */
    private int[][] FColors = {{250, 0, 0},{250, 125, 0},
                               {250, 250, 0},{0, 250, 125},
                               {0, 250, 250},{0, 107, 250},
                               {179, 0, 250},{250, 0, 226}};
    private String[] Funcs = {	"abs","acos",
            "asin","atan","cbrt","ceil","cos",
            "cosh","exp","floor","log",
            "log10","log2","sin","sinh",
            "sqrt","tan","tanh"};




    private int[] intColors = new int[8];
    /**
     * Splits ind into a colour index 0..7 (cols[0]) and how many times eight was added or taken
     * away to reach it, itself wrapped to 0..7 (cols[1]). Row 10 gives {2, 1}, row 3 gives {3, 0}
     * and -1 gives {7, 1}. Links and results use cols[0] for text and cols[1] for the underline;
     * bracket colouring uses cols[0].
     */
    private void intIndToRGBCol(int ind, int[] cols ) {
        int b = 0;
        while(ind<0) {ind += 8; b++; if(b>7){b = 0;}}
        while(ind>7) {ind -= 8; b++; if(b>7){b = 0;}}
        cols[0] = ind;
        cols[1] = b;
    }
    /**
     * Stores the working sheet under TMP_NAME before the database closes. While a guide stage is
     * active it is skipped, since first_launch saved the user's rows there before altering them
     * and restores them at its end.
     */
    @Override
    public void onDestroy() {
        if(STG==0) {save_sht(TMP_NAME);}
        mDatabaseHelper.close();
        super.onDestroy();
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system keyboard stays hidden; typing goes through the key grid in the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        for (int i = 0; i<8; i++) {intColors[i] = Color.rgb(FColors[i][0], FColors[i][1], FColors[i][2] );}

        setContentView(R.layout.row_container);

        ACTv = this;
        num_formatter.toLocalizedPattern();
        // Picks separators from the default locale's decimal symbol: "." gives grouping "," and
        // decimal "."; any other decimal symbol is treated as "," with "." for grouping.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        if (dfs.getDecimalSeparator() == '.') {
            GroupingSeparator = ","; this.decSeparator = "."; this.decSeparator2= "\\.";
        } else {
            GroupingSeparator = "."; this.decSeparator = ","; this.decSeparator2=",";}
        // Fresh formatters for the default locale; exp_format and num_format apply their own
        // pattern on every call.
        exp_formatter  = new DecimalFormat();
        num_formatter = new DecimalFormat();
        num_formatter.setGroupingUsed(true);
        num_formatter.setGroupingSize(3);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closing the drawer loads the sheet whose name is in searchView2 and clears the field; an
        // empty field loads nothing. onDrawer stays true while the drawer is open, so
        // ExprText_afterTextChanged ignores edits then.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset){;}
            public void onDrawerOpened(View drawerView){onDrawer = true;}
            public void onDrawerClosed(View drawerView){
                EditText searchView = (EditText) findViewById(R.id.searchView2);
                String TbNm = searchView.getText().toString();
                searchView.setText("");
                load_sht(TbNm);
                onDrawer = false;
            }
            public void onDrawerStateChanged(int newState){if((newState==DrawerLayout.STATE_IDLE)&&(AFTER_LOAD)){AFTER_LOAD = false;}
            }
        });
        sheetsVw = (ListView) findViewById(R.id.sheetsVw);
        // Tapping a saved sheet only copies its name into the search field; the load happens when
        // the drawer closes.
        sheetsVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                EditText searchView = (EditText) findViewById(R.id.searchView2);
                searchView.setText(ListSheets.get(position));
                AFTER_LOAD = true;
            }

        });

        // Both lists share ListSheets, so updateLV refreshes the drawer list and the paste picker
        // together.
        adapterPasteList = new ArrayAdapter<String>(this, R.layout.row_in_lv ,R.id.one_row, ListSheets);
        select_paste_sh = (ListView) findViewById(R.id.select_paste_sh);
        select_paste_sh.setAdapter(adapterPasteList);
        // Paste picker: inserts the chosen sheet's rows at insert_sqs, the row index remembered
        // when an add-after button was long-pressed, then hides the picker.
        select_paste_sh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                load_sht(ListSheets.get(position), insert_sqs);
                GridLayout select_paste_sh_lay = (GridLayout) findViewById(R.id.select_paste_sh_lay);
                select_paste_sh_lay.setVisibility(View.GONE);
            }

        });

        adapterListSheets = new ArrayAdapter<String>(this, R.layout.row_in_lv ,R.id.one_row, ListSheets);
        sheetsVw.setAdapter(adapterListSheets);

        // Opened for writing once here; load, save, delete and updateLV all use this handle.
        mDatabaseHelper = new dbHlp(getApplicationContext(), "DB5.db", null, 1);
        WritableDatabase = mDatabaseHelper.getWritableDatabase();

        Button dummyButton = new Button(this);
        // Text size of a default Button, used later to size each row's rowLayout.radius.
        DEFAULT_TXTSZ = dummyButton.getTextSize();

        // Needs both adapters and the database handle, so it runs after them.
        updateLV();

        floatTV = (TextView) findViewById(R.id.floatTV);
        RlfloatTV = (floaTextVw) findViewById(R.id.miscLayer);
        LinearLayout MainLay = (LinearLayout) findViewById(R.id.MainLay);

        // Posted so it runs after the first layout pass, when the sheet name view has a measured
        // height. The space under the status bar and name is split: three fifths, rounded down per
        // fifth, for the layer, the rest across four key rows. For 1920 px with a 72 px status bar
        // and a 96 px name: 1752 px, layer 350 × 3 = 1050, key rows (1752 - 1050) / 4 = 175.
        MainLay.post(new Runnable() {
            public void run() {
                LinearLayout kBrd = (LinearLayout) findViewById(R.id.kBrd);
                LinearLayout kBrdLay = (LinearLayout) kBrd.getChildAt(0);
                int buttHt = kBrdLay.getLayoutParams().height;
                Rect rectangle= new Rect();
                Window window= getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int statusBarTop=rectangle.top;
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                TextView shLay = (TextView) findViewById(R.id.shName);
                int shLayHt = shLay.getMeasuredHeight();
                float ExpLayHt = screenHeight  - statusBarTop - shLayHt;
                int RlfloatTVHt = (int) (ExpLayHt/5)*3;
                RlfloatTV.getLayoutParams().height = RlfloatTVHt;
                buttHt = (int) (ExpLayHt - RlfloatTVHt)/4;
                for (int e = 0; e <kBrd.getChildCount(); e++) {
                    LinearLayout kBrdLay2= (LinearLayout) kBrd.getChildAt(e);
                    kBrdLay2.getLayoutParams().height = buttHt;
                    for (int ee = 0; ee <kBrdLay2.getChildCount(); ee++) {
                        View kBrdbuttV = kBrdLay2.getChildAt(ee);
                        // Only views whose class is exactly myButton get this part, and the later
                        // Button.class check matches only plain Buttons, so each key gets one kind
                        // of handling. Labels are sized at 0.15 of the row height.
                        if(kBrdbuttV.getClass()==myButton.class)  {
                            myButton kBrdbutt = (myButton) kBrdbuttV;
                            kBrdbutt.setTextSize((float)(buttHt*0.15));
                            // sliding horizontally over a key moves the cursor (or deletes on "<-")
                            kBrdbutt.setOnTouchListener(new View.OnTouchListener(){
                                // Per-key gesture state: dX is where the finger went down, mvC the
                                // last 60 px step reached, slide whether any step was taken.
                                float dX;
                                int mvC=0;
                                boolean slide=false;
                                @Override
                                public boolean onTouch(View v, MotionEvent e) {
                                    if(e.getAction() == MotionEvent.ACTION_DOWN){
                                        dX = e.getRawX();
                                        mvC=0;
                                        slide = false;
                                        kBrdbutt.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                                    } else if (e.getAction() == MotionEvent.ACTION_MOVE){
                                        // Each 60 px of horizontal travel is one step, and each
                                        // change of step sends one key: "<-" on the delete key,
                                        // otherwise "<" or ">" by direction. Dragging 130 px right
                                        // passes steps 1 and 2 and moves the cursor two places.
                                        int mX = (int) (e.getRawX() - dX)/60;
                                        if(mX!=mvC){
                                            slide = true;
                                            String kBrdbuttText = kBrdbutt.getText().toString();
                                            // A key with an empty label falls back to its tag.
                                            if(kBrdbuttText.equals("")){
                                                kBrdbuttText = kBrdbutt.getTag().toString();}
                                            if(kBrdbuttText.equals("<-")){
                                                buttextsend("<-", false);
                                            } else {
                                                if(mX-mvC<0){
                                                    buttextsend("<", false);}
                                                else {
                                                    buttextsend(">", false);}
                                            }
                                            mvC = mX;
                                        }
                                    } else {
                                        // A release without any step types the key: its tag when
                                        // set and non-empty, else its label.
                                        if((e.getAction() == MotionEvent.ACTION_UP)&&(slide==false)){
                                            String bTxt = "";
                                            if(kBrdbutt.getTag()!=null){
                                                bTxt = kBrdbutt.getTag().toString();}
                                            if(bTxt.equals("")) {
                                                bTxt = kBrdbutt.getText().toString();
                                            }
                                            buttextsend(bTxt, false);
                                        }
                                        kBrdbutt.getBackground().clearColorFilter();
                                    }
                                    // Consuming every event keeps the button's own click handling
                                    // from running, so this listener is the only input path for
                                    // these keys.
                                    return true;
                                }
                            });


                            String bttxt;
                            bttxt = kBrdbutt.getText().toString();
                            // The power key shows x with a raised, smaller n, and its tag makes it
                            // insert "^".
                            if(bttxt.equals("xn")) {
                                SpannableStringBuilder cs = new SpannableStringBuilder(bttxt);
                                cs.setSpan(new SuperscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                cs.setSpan(new RelativeSizeSpan((float) 0.75), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                kBrdbutt.setText(cs);
                                kBrdbutt.setTag("^");
                            }
                        }




                        // Plain Button keys only get a green tint while pressed; returning false
                        // leaves their normal click handling to run.
                        if(kBrdbuttV.getClass()==Button.class)  {
                            Button kBrdbutt = (Button) kBrdbuttV;
                            kBrdbutt.setOnTouchListener(new View.OnTouchListener(){
                                @Override
                                public boolean onTouch(View v, MotionEvent e) {
                                    if(e.getAction() == MotionEvent.ACTION_DOWN){
                                        kBrdbutt.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                                    } else if (e.getAction() == MotionEvent.ACTION_MOVE){
                                    } else {
                                        kBrdbutt.getBackground().clearColorFilter();
                                    }
                                    return false;
                                }
                            });


                            String bttxt = kBrdbutt.getText().toString();
                            // The 10n key shows a raised n and inserts "10^".
                            if(bttxt.equals("10n")) {
                                SpannableStringBuilder cs = new SpannableStringBuilder(bttxt);
                                cs.setSpan(new SuperscriptSpan(), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                cs.setSpan(new RelativeSizeSpan((float) 0.75), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                kBrdbutt.setText(cs);
                                kBrdbutt.setTag("10^");
                            }
                        }

                    }
                }
                ScrollView kBrdScrl = (ScrollView) findViewById(R.id.kBrdScrl);
                // The key scroll view is one page high, the space under the layer.
                int kBrdPageHt = (int) ExpLayHt - RlfloatTVHt;
                kBrdScrl.getLayoutParams().height = kBrdPageHt;
                // snap the keyboard scroll to one of its two pages
                kBrdScrl.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // kBrdPageHt is one keyboard page, and any scroll settles at 0 or one page,
                        // whichever is nearer. With a 701 px page, 351 and above snaps to 701.
                        int kActive = kBrdScrl.getScrollY();
                        if(kActive > kBrdPageHt/2) {kBrdScrl.scrollTo(0, kBrdPageHt);}
                        else {
                            kBrdScrl.scrollTo(0, 0);
                        }
                    }
                });

                View updIntroLay = findViewById(R.id.updIntroLay);
                updIntroLay.invalidate();

                // FIRST_LAUNCH stays true until the guide's final block runs, so a fresh install
                // starts the guide at stage 1.
                SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
                boolean firstrun = settings.getBoolean("FIRST_LAUNCH", true);

                if(firstrun){
                    STG = 0;
                    STG++;
                    first_launch();

                } else {

                    // A tour cut short by a restart is over, so onDestroy saves the working sheet again.
                    STG = 0;
                    // Outside the guide the overlay and its button are hidden.
                    Button tmpButt = (Button) findViewById(R.id.drawIntroLay);
                    tmpButt.setVisibility(View.GONE);
                    Button tmpButt1 = (Button) findViewById(R.id.drawIntroLayButt);
                    tmpButt1.setVisibility(View.GONE);

                }
            }
        });

        mContainerView = (LinearLayout) findViewById(R.id.exprList);
        // Stored options are read back and each drawer entry's background is set to match.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        AUTOSAVE = settings.getBoolean("AUTOSAVE", false);
        Switch autoSave = (Switch) findViewById(R.id.autoSave);
        autoSave.setChecked(AUTOSAVE);

        SHOW_EXPRNM = settings.getBoolean("SHOW_EXPRNM", false);
        setExprNmShow_opt();

        SELECTION_NEW = settings.getBoolean("SELECTION_NEW", false);
        setSwitchSel();

        VIB_ON_TOUCH = settings.getBoolean("VIB_ON_TOUCH", false);
        set_switch_vib_opt();

        SHOW_EXP = settings.getBoolean("SHOW_EXP", false);
        set_show_exponential_opt();

        // SHOW_WV is not stored, so the web view option always starts off.
        set_show_wv_opt();

        String manufacturer = Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // The SwitchSel option row stays visible only when Build.MANUFACTURER and Build.MODEL both
        // equal the two literals compared here; in every other case it is hidden.
        if ((!manufacturer.equals("Sony1"))||(!model.equals("D6503"))) {
            LinearLayout SwitchSel = (LinearLayout) findViewById(R.id.SwitchSel);
            SwitchSel.setVisibility(View.GONE);
        }
        // Restores the working sheet that onDestroy saved; load_sht already swallows its own
        // failures.
        try {
            load_sht(TMP_NAME);
        } catch (Throwable e) {
        }
        // With nothing restored, one blank row is added and evaluated so the sheet has a row to
        // type into.
        if(mContainerView.getChildCount() == 0){
            inflateEditRow("", -1);
            recalc(0, false, false);
        }

        GridLayout select_paste_sh_lay = (GridLayout) findViewById(R.id.select_paste_sh_lay);
        select_paste_sh_lay.setVisibility(View.GONE);

    }

    private Activity ACTv;
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // When a text action mode starts, the soft keyboard is hidden again; this relies on some
        // view having focus.
        InputMethodManager imm = (InputMethodManager)ACTv.getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onActionModeStarted(mode);
        imm.hideSoftInputFromWindow(
                ACTv.getCurrentFocus().getWindowToken(),
                0);

    }
    @Override
    public void onActionModeFinished(ActionMode mode) {

        super.onActionModeFinished(mode);

    }

    /**
     * Row index where a sheet picked from the paste list is inserted; set by long-pressing a row's
     * add-after button.
     */
    int insert_sqs = -1;



    /**
     * Removes the web view and recomputes the layer height with the same split as onCreate, giving
     * back the half add_WV took.
     */
    public void dell_WV() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.MainLay);
        ll.removeView(mWebView);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        TextView shLay = (TextView) findViewById(R.id.shName);
        int shLayHt = shLay.getMeasuredHeight();
        Rect rectangle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarTop=rectangle.top;
        float ExpLayHt = screenHeight  - statusBarTop - shLayHt;
        int RlfloatTVHt = (int) (ExpLayHt/5)*3;
        RlfloatTV.getLayoutParams().height = RlfloatTVHt;


    }

    public WebView mWebView;
    public boolean SHOW_WV = false;
    /**
     * Takes half of the layer's current height for a new, empty WebView placed right after the
     * layer in MainLay: a 1050 px layer becomes 525 px with a 525 px web view under it.
     */
    public void add_WV() {
        mWebView = new WebView(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.MainLay);
        int wvHt = RlfloatTV.getLayoutParams().height/2;
        RlfloatTV.getLayoutParams().height -= wvHt;
        ll.addView(mWebView, ll.indexOfChild(RlfloatTV)+1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, wvHt));
    }






    /**
     * Toggles the web view and updates the option's background; the setting is not stored.
     */
    public void onshow_wvClk(View v) {
        SHOW_WV = !SHOW_WV;
        set_show_wv_opt();
        if(SHOW_WV){
            add_WV();
        } else {
            dell_WV();
        }
    }

    private boolean autoIncrement = false;
    private boolean autoDecrement = false;
    private final long REPEAT_DELAY = 50;

    private int MaxVisDig = 6;
    private int MaxMantDig = 4;
    private int MaxZeroDig = 3;

    private String kPressed = "";

    /**
     * Chooses the pressure-driven selection mode in the expression touch handler; off means
     * press-and-drag selects.
     */
    boolean SELECTION_NEW = false;
    /**
     * Loads a sheet in place of all current rows.
     */
    public void load_sht(String TbNm) {load_sht(TbNm, -1);
    }
    /**
     * Display names of saved sheets, underscores shown as spaces, TMP_NAME left out, in reverse of
     * the order TABLES_LIST returns them.
     */
    private ArrayList<String> ListSheets = new ArrayList<>();
    private ListView sheetsVw;
    private ArrayAdapter<String> adapterListSheets;
    private ListView select_paste_sh;
    private ArrayAdapter<String> adapterPasteList;


    /**
     * With tpos -1 the sheet replaces every row; otherwise its rows are inserted from index tpos
     * and its link indices shifted by tpos. Each stored entry becomes a row, spans go on at the
     * stored offsets in white, and a forced recalc then fills in real values and colours.
     */
    public void load_sht(String TbNm, int tpos) {
        if((TbNm!=null)&&(!TbNm.equals(""))) {
            String s = TbNm;
            // Spaces become underscores, matching how save_sht names tables.
            s = s.replace(" ", "_");


            int pos=0, stpos;
            Cursor cursor;
            // Loaded text must not trigger per-row recalcs or add rows; one forced recalc runs
            // after all rows exist.
            blockAfterTextChangedEvent = true;
            try {
                // A name with no table throws here, before any row is removed, and the catch below
                // leaves the sheet as it was.
                cursor = WritableDatabase.query(s,
                        new String[]{"_id", "expr"},
                        null, null, null, null, null);
                pos=tpos;
                stpos= tpos;
                if(tpos == -1) {
                    mContainerView.removeAllViews();
                    pos=0;
                    stpos = 0;
                }
                int scrollTo_=0;
                int focusTo = 0;
                while (cursor.moveToNext()) {
                    int ColumnIndex = cursor.getColumnIndex("expr");
                    String ExprNmL;
                    String ShName = cursor.getString(ColumnIndex);
                    // Optional leading entries: "#sc" plus the scroll offset and "#fc" plus the
                    // focused row index, which recalc writes first when saving. Every entry recalc
                    // writes contains "@1#", so it has at least three characters.
                    if(ShName.substring(0, 3).equals("#sc")){
                        ShName = ShName.substring(3, ShName.length());
                        scrollTo_ = Integer.valueOf(ShName);
                        if (cursor.moveToNext()){
                        ShName = cursor.getString(ColumnIndex);} else {break;}
                    }
                    if(ShName.substring(0, 3).equals("#fc")){
                        ShName = ShName.substring(3, ShName.length());
                        focusTo = Integer.valueOf(ShName);
                        if (cursor.moveToNext()){
                            ShName = cursor.getString(ColumnIndex);} else {break;}
                    }
                    // Entry layout: name@1#text, then one @1#row@0#start@0#end per link, then @3#
                    // and the digit count. "Sum@1#5+2@1#0@0#2@0#3@3#4" is a row named Sum showing
                    // 5+2, with characters 2..3 linked to the sheet's row 0, keeping 4 digits.
                    String [] exprparts3 = ShName.split("@3#");
                    String [] exprparts = exprparts3[0].split("@1#");
                    if(exprparts.length>0) {
                        ExprNmL = exprparts[0];
                    } else {ExprNmL = "";}
                    if(tpos==-1) {
                        inflateEditRow("", pos);
                    } else {
                        inflateEditRow("", pos);
                    }
                    // Every loaded row shows its delete button; the last one is hidden again after
                    // the loop.
                    ImageButton deleteButton = (ImageButton) mContainerView.getChildAt(pos).findViewById(R.id.buttonDelete);
                    deleteButton.setVisibility(View.VISIBLE);

                    EditTextSelectable ExprNm = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(pos), ExprNmIndPth);
                    ExprNm.setText(ExprNmL);
                    if(exprparts.length>1){
                        EditTextSelectable ET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(pos), ExprTextIndPth);
                        // An entry without the @3# part keeps the default MAX_DIG.
                        int cMax_DIG = MAX_DIG;
                        if(exprparts3.length>1) {
                            cMax_DIG = Integer.valueOf(exprparts3[1]);
                        }
                        ET.cMax_DIG = cMax_DIG;
                        ET.setText(exprparts[1]);
                        for (int i = 2; i < exprparts.length; i++)
                        {
                            String [] SpanV = exprparts[i].split("@0#");
                            int preclayInd = Integer.valueOf(SpanV[0]);
                            // Stored link indices count from the sheet's first row, so pasting at
                            // tpos shifts them by tpos. -1, used for spans with no row, stays -1,
                            // and getChildAt(-1) then gives null.
                            if(preclayInd>-1) {preclayInd = preclayInd + stpos;}
                            String PrecedentName = "";
                            if((SHOW_EXPRNM)&&(preclayInd>-1)){
                                EditTextSelectable PrecedentNameET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(preclayInd), ExprNmIndPth);
                                PrecedentName = getMTname(PrecedentNameET.getText().toString());}

                            LinearLayout  preclay = (LinearLayout) mContainerView.getChildAt(preclayInd);
                            int spanStart = Integer.valueOf(SpanV[1]);
                            int spanEnd = Integer.valueOf(SpanV[2]);
                            // Colours -1 draw white until the forced recalc below rebuilds each
                            // link with its row's colours.
                            ET.getText().setSpan(new MyRepSpan(-1, -1, preclay, PrecedentName, (float) 0.0, new int []{0, 0, 0}), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    pos += 1;
                }
                // pos now indexes the last row added. With nothing read on a full load, a blank
                // row is added so the sheet is never empty.
                pos--;
                if(pos == -1) {
                    inflateEditRow("", pos);
                    pos=0;
                }
                // The last added row hides its delete button. When pasting, that row is then
                // passed to mDeleteClicked, which removes it if rows follow it.
                ImageButton deleteButton = (ImageButton) mContainerView.getChildAt(pos).findViewById(R.id.buttonDelete);
                deleteButton.setVisibility(View.INVISIBLE);
                cursor.close();
                if(tpos>-1) {
                    mDeleteClicked(deleteButton);
                }
                // Forced from row 0: every row is evaluated and every loaded link gets its current
                // value.
                recalc(0, true, false);
                if(tpos==-1){
                // Only a full load restores focus and scroll, from the #fc and #sc entries (0 for
                // each when absent).
                EditTextSelectable ET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(focusTo), ExprTextIndPth);
                ET.requestFocusFromTouch();

                ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollView);
                int scrollTo2 = scrollTo_;
                // Posted, so it runs after the loaded rows are laid out; until then the ScrollView
                // clamps any offset to the height of the rows it held before.
                mScrollView.post(new Runnable() {public void run() {mScrollView.scrollTo(0, scrollTo2);}});

                }

            } catch (Throwable e) {
            }
            blockAfterTextChangedEvent = false;
        }
    }

    /**
     * Each call draws only the stage whose number equals STG: oSTG counts the stage blocks in
     * order and a block runs when the two match, while the final block runs for any STG at or past
     * its number. Stages also edit the sheet and build on rows the earlier stages left, so they
     * must run in order from 1. Each stage draws hints and a black text box into a bitmap the size
     * of the sheet area and sets it as the drawIntroLay button's background.
     */
    public void first_launch() {
        Rect r = new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        int statusBarTop=r.top;
        LinearLayout MainLay = (LinearLayout) findViewById(R.id.MainLay);
        MainLay.getWindowVisibleDisplayFrame(r);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        TextView shLay = (TextView) findViewById(R.id.shName);
        int shLayHt = shLay.getMeasuredHeight();
        int ExpLayHt = screenHeight  - statusBarTop - shLayHt; // height of expressions List
        int RlfloatTVHt = (ExpLayHt/5)*3;
        int buttHt = (ExpLayHt - RlfloatTVHt)/4;
        // Same split as onCreate in integer arithmetic; text and spacing follow the key row
        // height. With 175 px rows: text 70 px, line pitch 91 px, left inset 10 px, corner radius
        // 21 px.
        int txSz = (int) (buttHt/2.5);
        int lnSp = (int) (txSz*1.3);
        int ulnSp = (int) (txSz*0.15);
        int radius = buttHt/8;
        Paint paint;
        Canvas canvas;
        int oSTG = 0;
        // One paint per call: arrows drawn before the first box come out red, and drarorect leaves
        // the paint white, so text and later shapes are white.
        paint = new Paint();
        paint.setStrokeWidth(7);
        paint.setColor(Color.RED);
        paint.setTextSize(txSz);

        oSTG++;
        Button skpBt = (Button) findViewById(R.id.skip_button);

        // Stage 1 saves the user's rows under TMP_NAME, clears the sheet, locks the drawer shut,
        // shows the skip button, types 1+1 into a fresh first row and appends a row.
        if(STG==oSTG){
        LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(0);
        EditTextSelectable ExprText = (EditTextSelectable) mRow.findViewById(R.id.exprText);
        // Arrow tip at 70% of the first expression's height.
        int y = (int) (ExprText.getHeight()*0.7);

        save_sht(TMP_NAME);
        buttextsend("recycle", false);
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        skpBt.setVisibility(View.VISIBLE);

        LinearLayout mRow1 = (LinearLayout) mContainerView.getChildAt(0);
        EditTextSelectable ExprText1 = (EditTextSelectable) mRow1.findViewById(R.id.exprText);

        int[] newPoint = new int[]{0,0};
        ExprText1.getLocationInWindow(newPoint);

        ExprText1.setText("1+1");
        inflateAddRow(null, -1);
        ImageButton buttonDelete = (ImageButton) mRow1.findViewById(R.id.buttonDelete);
        buttonDelete.setVisibility(View.VISIBLE);

        recalc(0, false, false);

        Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bg);
        int x2 = screenWidth/2; int y1 = RlfloatTVHt/2; int x1 = screenWidth/4;
        drArr(canvas, x2, y1, x1, y, radius, paint);

        x1 = screenWidth/10; x2 = screenWidth/10*9; int y2 = y1+lnSp;
        drarorect(canvas, x1, y1, x2, y2, radius, paint);

        // Baseline one text size below the box top, since y2 - lnSp + txSz equals y1 + txSz.
        canvas.drawText(getResources().getString(R.string.intro1), x1+ulnSp, y2-lnSp+txSz, paint);


        Button ll = (Button) findViewById(R.id.drawIntroLay);
        ll.setBackground(new BitmapDrawable(bg));
        ll.bringToFront();
        skpBt.bringToFront();
        }


        oSTG++;
        // Stage 2 points from the middle of the layer to the first row's result.
        if(STG==oSTG){

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(0);
            TextView ResText = (TextView) mRow.findViewById(R.id.resText);

            int[] newPoint = new int[]{0,0};
            ResText.getLocationInWindow(newPoint);
            int x3 = newPoint[0];
            int y3= newPoint[1];

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);

            int x1 = screenWidth/2; int y1 = RlfloatTVHt/2; int x2 = x3; int y2 = y3;
            drArr(canvas, x1, y1, x2, y2, radius, paint);

            x1 = screenWidth/10; x2 = screenWidth/10*9; y1 = RlfloatTVHt/2; y2 = y1+lnSp;
            drarorect(canvas, x1, y1, x2, y2, radius, paint);

            canvas.drawText(getResources().getString(R.string.intro2), x1+ulnSp, y2-lnSp+txSz, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }

        oSTG++;
        // Stage 3 types 1/3 into the second row and appends another row.
        if(STG==oSTG){

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(1);
            EditTextSelectable ExprText = (EditTextSelectable) mRow.findViewById(R.id.exprText);
            ImageButton buttonDelete = (ImageButton) mRow.findViewById(R.id.buttonDelete);
            buttonDelete.setVisibility(View.VISIBLE);
            ExprText.setText("1/3");

            inflateAddRow(null, -1);
            recalc(1, false, false);

            int[] newPoint = new int[]{0,0};
            ExprText.getLocationInWindow(newPoint);
            int x0 = newPoint[0] + ExprText.getHeight();
            int y0= newPoint[1];

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);

            int x1 = screenWidth/2; int y1 = RlfloatTVHt/2+buttHt; int x2 = x0; int y2 = y0;
            drArr(canvas, x1, y1, x2, y2, radius, paint);

            x1 = screenWidth/10; x2 = screenWidth/10*9; y1 = RlfloatTVHt/2+buttHt; y2 = y1+lnSp;
            drarorect(canvas, x1, y1, x2, y2, radius, paint);

            canvas.drawText(getResources().getString(R.string.intro3), x1+ulnSp, y2-lnSp+txSz, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }

        oSTG++;
        // Stage 4 draws arrows both ways along the second row's result with four lines of text.
        if(STG==oSTG){

            LinearLayout mRow1 = (LinearLayout) mContainerView.getChildAt(1);
            TextView ResText = (TextView) mRow1.findViewById(R.id.resText);

            int[] newPoint = new int[]{0,0};
            ResText.getLocationInWindow(newPoint);
            int x0 = newPoint[0] + 10;
            int y0= newPoint[1]-ResText.getHeight()/2;

            int x2 = newPoint[0] + ResText.getWidth() -10;

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);

            int x1 = screenWidth/2; int y1 = RlfloatTVHt/2+buttHt; int y2 = y0;
            drArr(canvas, x0+10, y0, x2, y2, radius, paint);
            drArr(canvas, x2-10, y0, x0, y2, radius, paint);

            x1 = screenWidth/10; x2 = screenWidth/10*9; y1 = RlfloatTVHt/2+buttHt; y2 = y1+lnSp*4;
            drarorect(canvas, x1, y1, x2, y2, radius, paint);

            String Tmps = getResources().getString(R.string.intro18_1);
            canvas.drawText(Tmps, x1+ulnSp, y2-lnSp*4+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro18_2);
            canvas.drawText(Tmps, x1+ulnSp, y2-lnSp*4+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro18_3);
            canvas.drawText(Tmps, x1+ulnSp, y2-lnSp*4+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro18_4);
            canvas.drawText(Tmps, x1+ulnSp, y2-lnSp*4+txSz+lnSp*3, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();

        }

        oSTG++;
        // Stage 5 widens the second row to 8 digits, then builds the third row as a link to row 0,
        // a "+", and a link to row 1. prevSelStart and prevSelEnd are set by hand before each
        // AddLnk because AddLnk inserts at those positions.
        if(STG==oSTG){

            EditTextSelectable ExprText1 = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(1), ExprTextIndPth);
            ExprText1.cMax_DIG = 8;
            recalc(1, false, false);

            LinearLayout mRow2 = (LinearLayout) mContainerView.getChildAt(0);
            TextView ResText2 = (TextView) mRow2.findViewById(R.id.resText);

            int[] newPoint = new int[]{0,0};
            ResText2.getLocationInWindow(newPoint);
            int y0= newPoint[1];

            LinearLayout mRow3 = (LinearLayout) mContainerView.getChildAt(1);
            TextView ResText3 = (TextView) mRow3.findViewById(R.id.resText);

            ResText3.getLocationInWindow(newPoint);
            int y1= newPoint[1];

            LinearLayout mRow4 = (LinearLayout) mContainerView.getChildAt(2);
            EditTextSelectable ExprText = (EditTextSelectable) mRow4.findViewById(R.id.exprText);
            ImageButton buttonDelete = (ImageButton) mRow4.findViewById(R.id.buttonDelete);
            buttonDelete.setVisibility(View.VISIBLE);

            ExprText.requestFocusFromTouch();

            AddLnk(ExprText, (LinearLayout) mContainerView.getChildAt(0));
            ExprText.setSelection(ExprText.getText().length());
            prevSelStart = ExprText.getText().length(); prevSelEnd = prevSelStart;
            buttextsend("+", false);
            prevSelStart = ExprText.getText().length(); prevSelEnd = prevSelStart;
            AddLnk(ExprText, (LinearLayout) mContainerView.getChildAt(1));

            ExprText.getLocationInWindow(newPoint);
            int y2= newPoint[1]-(ExprText.getHeight()/4);
            int x1= newPoint[0]+ExprText.getHeight()/4;

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);

            int yt2 = RlfloatTVHt/2+buttHt;
            drArr(canvas, x1, y0, x1, y2, radius, paint);
            x1 = x1+ExprText.getHeight()/2;
            drArr(canvas, x1, y1, x1, y2, radius, paint);

            drarorect(canvas, screenWidth/10, yt2, screenWidth/10*9, yt2+lnSp*2, radius, paint);

            canvas.drawText(getResources().getString(R.string.intro4_1), screenWidth/10+ulnSp, yt2+txSz+lnSp*0, paint);
            canvas.drawText(getResources().getString(R.string.intro4_2), screenWidth/10+ulnSp, yt2+txSz+lnSp*1, paint);
            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();

        }

        oSTG++;
        // Stage 6 appends "+3" to the first row through the key path, so the change flows into the
        // third row's link.
        if(STG==oSTG){

            LinearLayout mRow1 = (LinearLayout) mContainerView.getChildAt(0);
            EditTextSelectable ExprText1 = (EditTextSelectable) mRow1.findViewById(R.id.exprText);
            ExprText1.requestFocusFromTouch();
            ExprText1.setSelection(ExprText1.getText().length());
            prevSelStart = ExprText1.getText().length(); prevSelEnd = prevSelStart;
            buttextsend("+", false);
            ExprText1.setSelection(ExprText1.getText().length());
            prevSelStart = ExprText1.getText().length(); prevSelEnd = prevSelStart;
            buttextsend("3", false);


            int[] newPoint = new int[]{0,0};
            ExprText1.getLocationInWindow(newPoint);
            int y0= newPoint[1];

            LinearLayout mRow3 = (LinearLayout) mContainerView.getChildAt(2);
            TextView ResText3 = (TextView) mRow3.findViewById(R.id.resText);

            ResText3.getLocationInWindow(newPoint);
            int y1= newPoint[1];

            int x1 = newPoint[0]+ExprText1.getHeight()/4;

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);

            int yt2 = RlfloatTVHt - buttHt;

            x1 = x1+ExprText1.getHeight()/2;
            drArr(canvas, x1, y0, x1, y1, radius, paint);

            drarorect(canvas, screenWidth/10, yt2, screenWidth/10*9, yt2+lnSp*2, radius, paint);

            String Tmps = getResources().getString(R.string.intro12_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro12_2);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*1, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();

        }

        oSTG++;
        // Stage 7 points at the second row's add-after button.
        if(STG==oSTG){
            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(1);
            ImageButton buttonAddAfter = (ImageButton) mRow.findViewById(R.id.buttonAddAfter);
            int[] newPoint1 = new int[]{0,0};
            buttonAddAfter.getLocationInWindow(newPoint1);
            int x1 = newPoint1[0]+buttonAddAfter.getWidth()/2;
            int y1 = newPoint1[1];

            int y2 = RlfloatTVHt/2+buttHt;
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x2 = screenWidth/2;
            drArr(canvas, x2, y2, x1, y1, radius, paint);

            int x0 = screenWidth/10; int x3 = screenWidth/10*9; int y0 = RlfloatTVHt/2+buttHt; int y3 = y0+lnSp*2;
            drarorect(canvas, x0, y0, x3, y3, radius, paint);
            String Tmps = getResources().getString(R.string.intro5_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*2+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro5_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*2+txSz+lnSp*1, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }

        oSTG++;
        // Stage 8 presses that button, which puts a new row at index 1, then points at the first
        // row's delete button.
        if(STG==oSTG){

            LinearLayout mRow2 = (LinearLayout) mContainerView.getChildAt(1);
            ImageButton buttonAddAfter2 = (ImageButton) mRow2.findViewById(R.id.buttonAddAfter);
            onAddAfterClickedd(buttonAddAfter2);

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(0);
            ImageButton buttonDelete = (ImageButton) mRow.findViewById(R.id.buttonDelete);
            int[] newPoint1 = new int[]{0,0};
            buttonDelete.getLocationInWindow(newPoint1);
            int x1 = newPoint1[0]+buttonAddAfter2.getWidth()/2;
            int y1 = newPoint1[1];

            int y2 = RlfloatTVHt/2+buttHt;
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x2 = screenWidth/2;
            drArr(canvas, x2, y2, x1, y1, radius, paint);

            int x0 = screenWidth/10; int x3 = screenWidth/10*9; int y0 = RlfloatTVHt/2+buttHt; int y3 = y0+lnSp*2;
            drarorect(canvas, x0, y0, x3, y3, radius, paint);
            String Tmps = getResources().getString(R.string.intro6_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*2+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro6_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*2+txSz+lnSp*1, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }

        oSTG++;
        // Stage 9 deletes the first row; links to it in later rows are replaced by its expression.
        if(STG==oSTG){

            LinearLayout mRow2 = (LinearLayout) mContainerView.getChildAt(0);
            ImageButton buttonDelete = (ImageButton) mRow2.findViewById(R.id.buttonDelete);
            onDeleteClicked(buttonDelete);
            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(1);
            EditTextSelectable ExprText = (EditTextSelectable) mRow.findViewById(R.id.exprText);

            int[] newPoint1 = new int[]{0,0};
            ExprText.getLocationInWindow(newPoint1);
            int x1 = newPoint1[0]+ExprText.getHeight()/2;
            int y1 = newPoint1[1];

            int y2 = RlfloatTVHt/2+buttHt*2;
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            drArr(canvas, x1, y2, x1, y1, radius, paint);

            int x0 = screenWidth/10; int x3 = screenWidth/10*9; int y0 = RlfloatTVHt/2+buttHt*2; int y3 = y0+lnSp*4;
            drarorect(canvas, x0, y0, x3, y3, radius, paint);


            String Tmps = getResources().getString(R.string.intro7_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro7_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro7_3);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro7_4);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*3, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();

        }

        oSTG++;
        // Stage 10 selects the first three characters of the third row.
        if(STG==oSTG){

            LinearLayout mRow3 = (LinearLayout) mContainerView.getChildAt(1);
            ImageButton buttonAddAfter3 = (ImageButton) mRow3.findViewById(R.id.buttonAddAfter);

            int[] newPoint = new int[]{0,0};
            buttonAddAfter3.getLocationInWindow(newPoint);
            int x1 = newPoint[0]+buttonAddAfter3.getWidth()/2;
            int y1 = newPoint[1];

            int y2 = RlfloatTVHt/2+buttHt;
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x0 = screenWidth/2;
            drArr(canvas, x0, y2, x1, y1, radius, paint);

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(2);
            EditTextSelectable ET = (EditTextSelectable) mRow.findViewById(R.id.exprText);
            ET.requestFocus();
            // The selection stays for stage 11, whose add-after press moves the selected text into
            // a new row.
            ET.setSelection(0, 3);


            x0 = screenWidth/10; int x3 = screenWidth/10*9; int y3 = y2+lnSp*4;
            drarorect(canvas, x0, y2, x3, y3, radius, paint);

            String Tmps = getResources().getString(R.string.intro19_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro19_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro19_3);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro19_4);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*3, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();

        }


        oSTG++;
        // Stage 11 presses the second row's add-after button with that selection in place, then
        // points at the copy buttons of the first two rows.
        if(STG==oSTG){

            LinearLayout mRow3 = (LinearLayout) mContainerView.getChildAt(1);
            ImageButton buttonAddAfter3 = (ImageButton) mRow3.findViewById(R.id.buttonAddAfter);
            onAddAfterClickedd(buttonAddAfter3);

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(0);
            ImageButton ClBrdCopyRes = (ImageButton) mRow.findViewById(R.id.ClBrdCopyRes);

            int[] newPoint = new int[]{0,0};
            ClBrdCopyRes.getLocationInWindow(newPoint);
            int x1 = newPoint[0]+ClBrdCopyRes.getWidth()/2;
            int y1 = newPoint[1];


            int y2 = RlfloatTVHt/4*3+buttHt;
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x0 = screenWidth/2;
            drArr(canvas, x0, y2, x1, y1, radius, paint);
            // A second arrow to the same button one row lower.
            drArr(canvas, x0, y2, x1, y1+mRow.getHeight()*1, radius, paint);


            x0 = screenWidth/10; int x3 = screenWidth/10*9; int y3 = y2+lnSp*3;
            drarorect(canvas, x0, y2, x3, y3, radius, paint);

            String Tmps = getResources().getString(R.string.intro14_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro14_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro14_3);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*2, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }


        oSTG++;
        // Stage 12 points at the same two copy buttons with new text.
        if(STG==oSTG){

            LinearLayout mRow = (LinearLayout) mContainerView.getChildAt(0);
            ImageButton ClBrdCopyRes = (ImageButton) mRow.findViewById(R.id.ClBrdCopyRes);

            int[] newPoint = new int[]{0,0};
            ClBrdCopyRes.getLocationInWindow(newPoint);
            int x1 = newPoint[0]+ClBrdCopyRes.getWidth()/2;
            int y1 = newPoint[1];


            int y2 = (int) (RlfloatTVHt/2+buttHt*1.2);
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x0 = screenWidth/2;
            drArr(canvas, x0, y2, x1, y1, radius, paint);
            drArr(canvas, x0, y2, x1, y1+mRow.getHeight()*1, radius, paint);


            x0 = screenWidth/10; int x3 = screenWidth/10*9; int y3 = y2+lnSp*3;
            drarorect(canvas, x0, y2, x3, y3, radius, paint);

            String Tmps = getResources().getString(R.string.intro15_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro15_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro15_3);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*3+txSz+lnSp*2, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }


        oSTG++;
        // Stages 13 to 17 only draw: dots and curved strokes over the key area and arrows toward
        // the screen edges, each with its own text.
        if(STG==oSTG){///Drawer

            int x1 = screenWidth/2;
            int y1 = (int) (RlfloatTVHt+buttHt*3.7);
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            // A 360° sweep in the default FILL style draws a solid dot; the strokes after it
            // switch to STROKE for outlines.
            drawArc(canvas, x1, y1, radius, 90, 360, paint);

            paint.setStyle(Paint.Style.STROKE);
            int x0 = screenWidth/10;
            int x3 = screenWidth/10*9;
            int cnty1 = y1 - radius;
            int cnty2 = y1 - radius*2;

            canvas.drawLine(x1, y1, x0, y1, paint);

            drawArc(canvas, x0, cnty1, radius, 90, 180, paint);
            canvas.drawLine(x0, cnty2, x3, cnty2, paint);

            cnty2 = y1 - radius*3;
            drawArc(canvas, x3, cnty2, radius, 270, 180, paint);

            int y2 = y1-radius*4;
            drArr(canvas, x3, y2, x1, y2, radius, paint);

            paint.setStyle(Paint.Style.FILL);
            int y3 = y2 - buttHt;

            drarorect(canvas, screenWidth/10, y3, screenWidth/10*9, y3+lnSp*1, radius, paint);

            String Tmps = getResources().getString(R.string.intro8_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y3+txSz+lnSp*0, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }


        oSTG++;
        if(STG==oSTG){///Drawer

            int x1 = screenWidth/2;
            int y1 = (int) (RlfloatTVHt+buttHt*3.7);
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x0 = screenWidth/10;
            x1 = screenWidth/10*9;
            int cnty1 = y1 - radius;
            int cnty2 = y1 - radius*2;

            drawArc(canvas, x0, y1, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*1, y1, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*3, y1, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*4, y1, radius, 90, 360, paint);

            int y0 = (int) (RlfloatTVHt+buttHt*0.7);
            drawArc(canvas, x0, y0, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*1, y0, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*2, y0, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*3, y0, radius, 90, 360, paint);
            drawArc(canvas, x0+screenWidth/5*4, y0, radius, 90, 360, paint);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x1, y1, x0, y1, paint);

            drawArc(canvas, x0, cnty1, radius, 90, 180, paint);
            canvas.drawLine(x0, cnty2, x1, cnty2, paint);

            cnty2 = y1 - radius*3;
            drawArc(canvas, x1, cnty2, radius, 270, 180, paint);

            int y2 = y1-radius*4;
            canvas.drawLine( x0, y2, x1 , y2, paint);
            canvas.drawLine( x0+radius, y2-radius/2, x0 , y2, paint);
            canvas.drawLine( x0+radius, y2+radius/2, x0 , y2, paint);



            y1 = (int) (RlfloatTVHt+buttHt*0.7);
            cnty2 = y1 - radius*2;
            y2 = y1-radius*4;
            cnty1 = y1 - radius;

            canvas.drawLine(x1, y1, x0, y1, paint);

            drawArc(canvas, x0, cnty1, radius, 90, 180, paint);
            canvas.drawLine(x0, cnty2, x1, cnty2, paint);

            cnty2 = y1 - radius*3;
            drawArc(canvas, x1, cnty2, radius, 270, 180, paint);

            y2 = y1-radius*4;
            drArr(canvas, x1, y2, x0, y2, radius, paint);



            int yt2 = (RlfloatTVHt) + buttHt*2 - (int) (lnSp*1.5);

            drarorect(canvas, screenWidth/10, yt2, screenWidth/10*9, yt2+lnSp*3, radius, paint);
            paint.setStyle(Paint.Style.FILL);

            String Tmps = getResources().getString(R.string.intro9_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro9_2);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro9_3);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*2, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }


        oSTG++;
        if(STG==oSTG){///Drawer

            int x1 = screenWidth/2;
            int y1 = (int) (RlfloatTVHt+buttHt*3.7);
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int y0 = (int) (RlfloatTVHt+buttHt*0.7);

            drawArc(canvas, x1, y1, radius, 90, 360, paint);
            drawArc(canvas, x1+radius*3, y0, radius, 90, 360, paint);

            drArr(canvas, x1, y1, x1, y0, radius, paint);

            drArr(canvas, x1+radius*3, y0, x1+radius*3, y1, radius, paint);


            int yt2 = (RlfloatTVHt) - lnSp*4;

            drarorect(canvas, screenWidth/10, yt2, screenWidth/10*9, yt2+lnSp*3, radius, paint);
            paint.setStyle(Paint.Style.FILL);

            String Tmps = getResources().getString(R.string.intro10_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro10_2);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro10_3);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, yt2+txSz+lnSp*2, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }

        oSTG++;
        // Arrow from the left screen edge to the middle.
        if(STG==oSTG){///Drawer

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int y0 = RlfloatTVHt/2;
            int x0 = screenWidth/2;
            drArr(canvas, 0, y0, x0, y0, radius, paint);

            y0 = RlfloatTVHt/2 + lnSp;
            drarorect(canvas, screenWidth/10, y0, screenWidth/10*9, y0+lnSp*4, radius, paint);

            paint.setStyle(Paint.Style.FILL);

            String Tmps = getResources().getString(R.string.intro11_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro11_2);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro11_3);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro11_4);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*3, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }



        oSTG++;
        // Arrow from the right screen edge to the middle.
        if(STG==oSTG){///Drawer

            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int y0 = RlfloatTVHt/2;
            int x0 = screenWidth/2;
            drArr(canvas, screenWidth, y0, x0, y0, radius, paint);

            y0 = RlfloatTVHt/2 + lnSp;
            drarorect(canvas, screenWidth/10, y0, screenWidth/10*9, y0+lnSp*4, radius, paint);

            paint.setStyle(Paint.Style.FILL);

            String Tmps = getResources().getString(R.string.intro16_1);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro16_2);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro16_3);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro16_4);
            canvas.drawText(Tmps, screenWidth/10+ulnSp, y0+txSz+lnSp*3, paint);

            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }




        oSTG++;
        // Stage 18 points at the second row's add-after button.
        if(STG==oSTG){

            LinearLayout mRow1 = (LinearLayout) mContainerView.getChildAt(1);
            ImageButton buttonAddAfter = (ImageButton) mRow1.findViewById(R.id.buttonAddAfter);
            int[] newPoint1 = new int[]{0,0};
            buttonAddAfter.getLocationInWindow(newPoint1);
            int x1 = newPoint1[0]+buttonAddAfter.getWidth()/2;
            int y1 = newPoint1[1];

            int y2 = (int) (RlfloatTVHt/2+buttHt*0.2);
            Bitmap bg = Bitmap.createBitmap(screenWidth, ExpLayHt, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bg);
            int x2 = screenWidth/2;
            drArr(canvas, x2, y2, x1, y1, radius, paint);

            int x0 = screenWidth/10; int x3 = screenWidth/10*9; int y3 = y2+lnSp*4;
            drarorect(canvas, x0, y2, x3, y3, radius, paint);
            String Tmps = getResources().getString(R.string.intro17_1);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*0, paint);
            Tmps = getResources().getString(R.string.intro17_2);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*1, paint);
            Tmps = getResources().getString(R.string.intro17_3);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*2, paint);
            Tmps = getResources().getString(R.string.intro17_4);
            canvas.drawText(Tmps, x0+ulnSp, y3-lnSp*4+txSz+lnSp*3, paint);


            Button ll = (Button) findViewById(R.id.drawIntroLay);
            ll.setBackground(new BitmapDrawable(bg));
            ll.bringToFront();
            skpBt.bringToFront();
        }



        oSTG++;
        // Final block, reached after stage 18 or when skip set STG to 100. It unlocks and opens
        // the drawer, stores FIRST_LAUNCH as false, clears the guide's rows, restores the user's
        // sheet from TMP_NAME and deletes that copy. After a skip (STG above this block's number)
        // the drawer is closed again; STG returns to 0 either way.
        if(STG>=oSTG){
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawer_layout.openDrawer(Gravity.LEFT);
        skpBt.setVisibility(View.GONE);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FIRST_LAUNCH", false);
        editor.apply();
        buttextsend("recycle", false);
        load_sht(TMP_NAME);
        delSht(TMP_NAME);
        updateLV();
        Button tmpButt = (Button) findViewById(R.id.drawIntroLay);
        tmpButt.setVisibility(View.GONE);
        Button tmpButt1 = (Button) findViewById(R.id.drawIntroLayButt);
        tmpButt1.setVisibility(View.GONE);
        if(STG>oSTG) {drawer_layout.closeDrawer(Gravity.LEFT);}
            STG = 0;}



    }

    public void end_tips() {


    }

    /**
     * Restarts the guide at stage 1 from the menu, showing the overlay buttons that onCreate hid.
     */
    public void onHelpM (View v) {

        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.closeDrawers();

        Button tmpButt = (Button) findViewById(R.id.drawIntroLay);
        tmpButt.setVisibility(View.VISIBLE);
        Button tmpButt1 = (Button) findViewById(R.id.drawIntroLayButt);
        tmpButt1.setVisibility(View.VISIBLE);

        STG = 0;
        STG++;
        first_launch();
    }

    /**
     * Draws a box filled black with a white outline and rounded corners of the given radius. The
     * arcs use the float form of Path.arcTo, which needs API 21, so older systems get square
     * corners. The paint's style is restored but its colour is left white.
     */
    private void drarorect(Canvas canvas, float from_x, float from_y, float to_x, float to_y, float radius, Paint paint) {


        Path mPth = new Path();
        Paint.Style prst = paint.getStyle();

        if(android.os.Build.VERSION.SDK_INT > 20) {
            mPth.moveTo(from_x+radius, from_y);
            mPth.lineTo(to_x-radius, from_y);
            mPth.arcTo(to_x-2*radius, from_y, to_x, from_y+2*radius, 270, 90, false);
            mPth.lineTo(to_x, to_y-radius);
            mPth.arcTo(to_x-2*radius, to_y-2*radius, to_x, to_y, 0, 90, false);
            mPth.lineTo(from_x+radius, to_y);
            mPth.arcTo(from_x, to_y-2*radius, from_x+2*radius, to_y, 90, 90, false);
            mPth.lineTo(from_x, from_y+radius);
            mPth.arcTo(from_x, from_y, from_x+2*radius, from_y+2*radius, 180, 90, false);


        } else{
            mPth.moveTo(from_x, from_y);
            mPth.lineTo(to_x, from_y);
            mPth.lineTo(to_x, to_y);
            mPth.lineTo(from_x, to_y);
            mPth.lineTo(from_x, from_y);
        }
        mPth.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawPath(mPth, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPth, paint);
        paint.setStyle(prst);

    }

    /**
     * Draws a line from the start toward the target that stops radius short of it, then a filled
     * triangle with its tip on the target and its other corners 2 × radius away, at fixed angles
     * either side of the reversed direction. From (0, 0) to (100, 0) with radius 20 the line ends
     * at (80, 0).
     */
    private void drArr(Canvas canvas, float from_x, float from_y, float to_x, float to_y, float radius, Paint paint) {

        double ang = 0;
        double angp = 0;
        double angm = 0;
        double angr = 0;
        ang = Math.atan2(to_y - from_y, to_x - from_x);
        angp = ang - 3.4033920413889422;
        angm = ang - 2.8797932657906435;
        angr = ang - (Math.PI);

        canvas.drawLine(from_x, from_y, (float) (to_x + radius * Math.cos(angr)), (float) (to_y + radius * Math.sin(angr)), paint);


        Path mPth = new Path();
        Paint.Style prst = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        mPth.moveTo(to_x, to_y);
        mPth.lineTo((float) (to_x + 2 * radius * Math.cos(angp)), (float) (to_y + 2 * radius * Math.sin(angp)));
        mPth.lineTo((float) (to_x + 2 * radius * Math.cos(angm)), (float) (to_y + 2 * radius * Math.sin(angm)));
        mPth.close();
        canvas.drawPath(mPth, paint);
        paint.setStyle(prst);

    }

    /**
     * With useCenter false, STROKE style gives a curve along the circle and FILL a filled segment;
     * a 360° sweep fills the whole disc.
     */
    private void drawArc(Canvas canvas, float center_x, float center_y, int radius, float stAngle, float Angle, Paint paint) {
        // отрисовка дуги
        RectF oval=new RectF();
        oval.set(center_x-radius, center_y-radius, radius+center_x, radius+center_y);
        canvas.drawArc(oval, stAngle, Angle, false, paint);

    }


    /**
     * Selection remembered from the field in prevFocus. Key presses, result taps and add-after
     * read it because focus or selection may have moved by the time they run; AddLnk and
     * buttextsend update it after editing.
     */
    private int prevSelStart;
    private int prevSelEnd;
    DecimalFormat exp_formatter = new DecimalFormat();
    DecimalFormat num_formatter = new DecimalFormat();
    private boolean SHOW_EXPRNM = false;
    boolean SHOW_EXP = false;
    private boolean AUTOSAVE = false;
    private boolean AFTER_LOAD = false;
    private boolean onDrawer = false;
    /**
     * Scientific form with one leading digit, up to digits fraction digits with trailing zeros
     * dropped, in locale symbols. 12346 with 3 gives "1.235E4". Evaluate3 passes its digit count
     * minus one, so the shown form has that many significant figures.
     */
    public String exp_format(Double value, int digits){
        String formatStr = "0.";
        for (int i = 0; i <digits; i++){
            formatStr += "#";
        }
        formatStr += "E0";
        exp_formatter.applyPattern(formatStr);
        return exp_formatter.format(value);
    }
    /**
     * Plain form grouped by threes with up to digits fraction digits: 1234567.891 with 2 gives
     * "1,234,567.89" where the decimal is ".".
     */
    public String num_format(Double value, int digits){
        String formatStr = "#.";
        for (int i = 0; i <digits; i++){
            formatStr += "#";
        }
        num_formatter.applyPattern(formatStr);
        num_formatter.setGroupingUsed(true);
        num_formatter.setGroupingSize(3);
        return num_formatter.format(value);
    }
    /**
     * Rebuilds ListSheets from TABLES_LIST, leaving out TMP_NAME and inserting each name at the
     * front, then notifies both adapters.
     */
    private void updateLV() {
        ListSheets.clear();
        Cursor cursor;
        cursor = WritableDatabase.query("TABLES_LIST",
                new String[]{"_id", "name"},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            int ColumnIndex = cursor.getColumnIndex("name");
            String ShName = cursor.getString(ColumnIndex);
            if(!ShName.equals(TMP_NAME)){
            ShName = ShName.replace("_", " ");
            ListSheets.add(0, ShName);}
        }
        adapterListSheets.notifyDataSetChanged();
        adapterPasteList.notifyDataSetChanged();
        cursor.close();
    }


    /**
     * Advances the guide one stage.
     */
    public void onIntroClick(View v) {
        STG = STG+1;
        first_launch();
    }
    /**
     * Jumps past every stage: 100 matches only the final block, which then also closes the drawer.
     */
    public void onskipClick(View v) {
        STG = 100;
        first_launch();
    }



    /**
     * Deletes the sheet named in the search field and refreshes the lists.
     */
    public void onDeleteSheetClick(View v) {
        EditText searchView = (EditText) findViewById(R.id.searchView2);
        String searchNm = searchView.getText().toString();
        delSht(searchNm);
        searchView.setText("");
        updateLV();
    }
    /**
     * The list entry is matched case-insensitively, and the table is dropped under its quoted name
     * with embedded quotes doubled. An empty name does nothing.
     */
    public void delSht(String searchNm) {
        if(!searchNm.equals("")) {
        String s = searchNm;
        s = s.replace(" ", "_");
        String whereClause = "name" + "=? COLLATE NOCASE";
        String[] whereArgs = new String[]{"name" + " LIKE ?"};
        whereArgs = new String[]{String.valueOf(s)};

        WritableDatabase.delete("TABLES_LIST", whereClause, whereArgs);
        WritableDatabase.execSQL("DROP TABLE IF EXISTS \"" + s.replace("\"", "\"\"") + "\"");
        }
    }
    public void onSaveClick(View v) {
        EditText searchView = (EditText) findViewById(R.id.searchView2);
        String mName = searchView.getText().toString();
        save_sht(mName);
        searchView.setText("");
    }
    /**
     * An entry with exactly this name is deleted first, so saving overwrites. After
     * dbHlp.CreateDB2 and the new list entry, recalc in saving mode writes the scroll and focus
     * entries and one entry per row. "3 rows" is stored as "_3_rows". Failures are silenced, and
     * the lists refresh either way.
     */
    public void save_sht(String mName) {
        if(!mName.equals("")) {
            String mName2 = mName;
            char aa = '0';
            int aasc = aa;
            char za = '9';
            int zasc = za;
            int casc = mName.charAt(0);
            String s = mName;
            s = s.replace(" ", "_");
            // table names must not start with a digit
            if ((aasc <= casc) && (casc <= zasc)) {
                s = "_" + s;
            }
            Cursor cursor;
            String tbNm = "TABLES_LIST";
            String[] colUmns = {"name"};
            int sameNm = -1;
            String where = "name=?";
            String[] argsAre = {s};
            try {
                cursor = WritableDatabase.query(tbNm, colUmns, where, argsAre, null, null, null);
                sameNm = cursor.getCount();
                cursor.close();
                if (sameNm == 1) {
                    delSht(s);
                }
                dbHlp.CreateDB2(WritableDatabase, s);
                ContentValues newValues = new ContentValues();
                newValues.put("name", s);
                WritableDatabase.insert("TABLES_LIST", null, newValues);
                recalc(0, true, false, s);
                if(mName2.equals(TMP_NAME)){mName2 = "";}
                // The toast leaves the working-sheet name out.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved) + ":" + mName2, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
            }
            updateLV();
        }
    }

    /**
     * Flips the selection mode, repaints the option and stores it.
     */
    public void onSwitchSelClk(View v) {
        SELECTION_NEW = !SELECTION_NEW;
        setSwitchSel();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SELECTION_NEW", SELECTION_NEW);
        editor.apply();
    }

    /**
     * bord3 marks an option as on and none as off; the other set_*_opt methods follow the same
     * rule.
     */
    public void setSwitchSel () {
        LinearLayout SwitchSel = (LinearLayout) findViewById(R.id.SwitchSel);
        if(SELECTION_NEW){
            SwitchSel.setBackground(getResources().getDrawable( R.drawable.bord3 ));
        } else {
            SwitchSel.setBackground(getResources().getDrawable( R.drawable.none ));
        }
    }


    boolean VIB_ON_TOUCH = false;
    /**
     * Table name under which the working sheet is kept between runs and during the guide; updateLV
     * hides it from the lists.
     */
    String TMP_NAME = "a65dzg1fd1g3fd13g";
    /**
     * Results whose exponent is -MIN_E or lower are shown in exponent form by Evaluate3.
     */
    int MIN_E = 4;
    /**
     * Digit count given to new rows when no stored value applies.
     */
    int MAX_DIG = 4;
    /**
     * Same shape as the other option handlers: flip, repaint, store, close the drawer.
     */
    public void onSwitchVibClk(View v) {
        VIB_ON_TOUCH = !VIB_ON_TOUCH;
        set_switch_vib_opt();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("VIB_ON_TOUCH", VIB_ON_TOUCH);
        editor.apply();
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.closeDrawers();


    }

    public void set_switch_vib_opt () {
        LinearLayout switch_vib_lay = (LinearLayout) findViewById(R.id.switch_vib);
        if(VIB_ON_TOUCH){
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.bord3 ));
        } else {
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.none ));
        }
    }

    public void set_show_wv_opt () {
        LinearLayout switch_vib_lay = (LinearLayout) findViewById(R.id.show_wv);
        if(SHOW_WV){
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.bord3 ));
        } else {
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.none ));
        }
    }

    public void set_show_exponential_opt () {
        LinearLayout switch_vib_lay = (LinearLayout) findViewById(R.id.show_exponential);
        if(SHOW_EXP){
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.bord3 ));
        } else {
            switch_vib_lay.setBackground(getResources().getDrawable( R.drawable.none ));
        }
    }


    /**
     * A forced recalc redraws every result with or without its full-precision label.
     */
    public void onshow_exponentialClk(View v) {
        SHOW_EXP = !SHOW_EXP;
        set_show_exponential_opt();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_EXP", SHOW_EXP);
        editor.apply();
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.closeDrawers();
        recalc(0, true, false);
    }

    public void onautoSaveClk(View v) {
        AUTOSAVE = !AUTOSAVE;
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AUTOSAVE", AUTOSAVE);
        editor.apply();
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.closeDrawers();
    }

    /**
     * Shows or hides the name fields and runs a forced recalc so link labels appear or vanish.
     */
    public void onexprNmShowClk(View v) {
        SHOW_EXPRNM = !SHOW_EXPRNM;
        setExprNmShow_opt();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_EXPRNM", SHOW_EXPRNM);
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_layout.closeDrawers();
        editor.apply();

        updExprNms();
        recalc(0, true, false);
    }

    public void updExprNms() {for (int e = 0; e < mContainerView.getChildCount(); e++) {
        EditTextSelectable ExprNm = (EditTextSelectable) getChildByIndPath((ViewGroup) mContainerView.getChildAt(e), ExprNmIndPth);
        if (SHOW_EXPRNM) {
            ExprNm.setVisibility(View.VISIBLE);
        } else {
            ExprNm.setVisibility(View.GONE);
        }
    }
    }

    public void setExprNmShow_opt() {
        LinearLayout switch_vib_lay = (LinearLayout) findViewById(R.id.exprNmShow);
        if(SHOW_EXPRNM){
            switch_vib_lay.setBackground(getResources().getDrawable(R.drawable.bord3));
        } else {
            switch_vib_lay.setBackground(getResources().getDrawable(R.drawable.none));
        }
    }

    /**
     * With a selection in the row's expression, copies that text with ".." removed; otherwise
     * copies the row's result text as shown, including digit-group spaces and any ".." marker. v's
     * grandparent is the row.
     */
    public void onClBrdClicked(View v) {
        EditTextSelectable ExprText = (EditTextSelectable) getChildByIndPath(findPLL2(v),  ExprTextIndPth);
        ClipboardManager myClipboard;
        ClipData myClip;
        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        String copytobuff = "";
        if(ExprText.getSelectionStart()!= ExprText.getSelectionEnd()){
            copytobuff = ExprText.getText().toString().substring( ExprText.getSelectionStart(), ExprText.getSelectionEnd());
            copytobuff = copytobuff.replace("..", "");
            myClip = ClipData.newPlainText("text", copytobuff);
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.copy_to_buff_from_exp) + ": " + copytobuff, Toast.LENGTH_SHORT).show();
        } else {
            TextView ResTV = (TextView) getChildByIndPath(findPLL2(v),  ResTextIndPth);
            copytobuff = ResTV.getText().toString();
            myClip = ClipData.newPlainText("text", copytobuff);
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.copy_to_buff) + ": " + copytobuff, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClBrdLongClicked(View v) {
    }





    /**
     * Appends a blank row.
     */
    public void onAddNewClicked(View v) {
        inflateAddRow(null, -1);
    }

    /**
     * Puts preclay's current result, or "0" when it is empty, in place of the remembered selection
     * of cExprText after ordering and clamping the start. A row linking itself gets nothing.
     */
    private void AddLnk(EditTextSelectable cExprText, LinearLayout preclay) {
        int PrecedentInd = getIndInParent(preclay);
        TextView PrecedentResTV = (TextView)  getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ResTextIndPth);
        LinearLayout clay;
        clay = findPLL2(cExprText);
        String EvResult = PrecedentResTV.getText().toString();
        if(EvResult.length()==0){EvResult = "0";}
        if(prevSelStart>prevSelEnd) {
            int prevSelStart2 = prevSelStart;
            prevSelStart = prevSelEnd; prevSelEnd = prevSelStart2;}
        if(prevSelStart>cExprText.getText().length()){prevSelStart = cExprText.getText().length();}
        if (prevSelStart < 0) {prevSelStart = 0;}
        int  prevprevSelStart = prevSelStart;
        // a later row is inserted as plain value, an earlier row as a live link
        if(PrecedentInd > getIndInParent(clay)){
            if (prevprevSelStart != prevSelEnd) {cExprText.getText().delete(prevprevSelStart, prevSelEnd);  }
            cExprText.getText().insert(prevprevSelStart, EvResult);
            prevSelStart = prevprevSelStart; cExprText.setSelection(prevSelStart+EvResult.length());
        }
        if(PrecedentInd < getIndInParent(clay)){
            if (prevprevSelStart != prevSelEnd) { cExprText.getText().delete(prevprevSelStart, prevSelEnd);}
            // The insert is made with watchers blocked, so no recalc sees the value before its
            // span exists.
            blockAfterTextChangedEvent = true;
            prevSelStart = prevprevSelStart; cExprText.getText().insert(prevprevSelStart, EvResult);
            blockAfterTextChangedEvent = false;
            prevSelStart = prevprevSelStart;
            int [] clrs = new int [] {0, 0};
            // Colours come from the linked row's index, the same ones recalc gives that row's
            // result.
            intIndToRGBCol(PrecedentInd, clrs);
            String PrecedentName = "";
            if((SHOW_EXPRNM)&&(PrecedentInd>-1)){
                EditTextSelectable PrecedentNameET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ExprNmIndPth);
                PrecedentName = PrecedentNameET.getText().toString();
                PrecedentName = getMTname(PrecedentName);
            }
            // Example: with row 0 showing 2 and the cursor at 3 in "10+", the text becomes "10+2"
            // with a link over 3..4.
            cExprText.getText().setSpan(new MyRepSpan(intColors[clrs[1]], intColors[clrs[0]], preclay, PrecedentName, (float) 0.0, new int[]{0, 0, 0}), prevSelStart, prevSelStart + EvResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int tmp_prevSelStart = prevSelStart;
            // Recalc from the current row resolves the new link and updates the rows after it; the
            // cursor then goes after the inserted value.
            recalc(getIndInParent(clay), false, false);
            prevSelStart = tmp_prevSelStart; cExprText.setSelection(prevSelStart+EvResult.length());
        }}

    /**
     * Needs a focused view. The row is added through inflateEditRow at position, -1 meaning the
     * end.
     */
    public void inflateAddRow(String str, int position) {
        View tmpVw = getCurrentFocus();
        EditTextSelectable cExprText;
        boolean IsMSEL = false;
        if(tmpVw.getClass() == EditTextSelectable.class) {
            cExprText = (EditTextSelectable) tmpVw;
            if (cExprText.getSelectionStart()!=cExprText.getSelectionEnd()){
                IsMSEL = true;
            }
        }
        inflateEditRow(str, position);
    }


    /**
     * Applies one key to the field in prevFocus at its current selection: "recycle" resets the
     * sheet to one blank row, "<" and ">" move the cursor one character, "<-" deletes, and any
     * other text replaces the selection. Moves and deletions treat a link or function span as one
     * unit through CorrIfSpan. With oSpan set, the inserted text gets its own span.
     */
    private void buttextsend(String bTxt, boolean oSpan) {
        EditTextSelectable cExprText = (EditTextSelectable) prevFocus;
        prevSelStart = cExprText.getSelectionStart();
        prevSelEnd = cExprText.getSelectionEnd();
        if(prevSelStart>cExprText.getText().length()){prevSelStart = cExprText.getText().length();}
        if (prevSelStart < 0) {prevSelStart = 0;}
        String pTxt = "";
        pTxt = cExprText.getText().toString();
        int [] se = new int[]{0, 0};
        TextView [] resTv = new TextView[] {null};
        if(bTxt.equals("recycle")) {
            mContainerView.removeAllViews();
            inflateEditRow(null, -1);
            EditTextSelectable ET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(0), ExprTextIndPth);
            recalc(0, false, false);
            ET.requestFocusFromTouch();
        } else if(bTxt.equals("<")){
            // Cursor at 5 just after a link over 2..5: it steps to 4, CorrIfSpan widens 4..5 to
            // 2..5, and the cursor lands at 2.
            if(prevSelStart>0){
                prevSelStart-=1;
                Boolean getIfSpan = CorrIfSpan(cExprText, prevSelStart, prevSelEnd, se, resTv);
                if(getIfSpan) {
                    prevSelStart = se[0];
                    cExprText.setSelection(prevSelStart);
                }
            }
            cExprText.setSelection(prevSelStart);

        } else if(bTxt.equals(">")){
            // Stepping right into a link jumps to its end.
            if(prevSelStart<pTxt.length()){
                prevSelStart+=1;
                Boolean getIfSpan = CorrIfSpan(cExprText, prevSelStart, prevSelEnd, se, resTv);
                if(getIfSpan){
                    prevSelStart = se[1];
                    cExprText.setSelection(prevSelStart);
                }
            }
            cExprText.setSelection(prevSelStart);

        } else if(bTxt.equals("<-")){
            // Nothing happens at the start of the text. A collapsed cursor deletes one character
            // back, or the whole link that character is in: cursor 5 after a link over 2..5
            // removes 2..5.
            if(prevSelEnd>0){
            if(prevSelStart==prevSelEnd){prevSelStart -= 1;}
            CorrIfSpan(cExprText, prevSelStart, prevSelEnd, se, resTv); cExprText.getText().delete(se[0], se[1]);
            prevSelStart = se[0];
            cExprText.setSelection(prevSelStart);
            }
        } else {
            // A selection touching a link grows to cover it, so a link is replaced whole or not at
            // all; the cursor ends after the inserted text.
            int  prevprevSelStart = prevSelStart;
            Boolean getIfSpan = CorrIfSpan(cExprText, prevSelStart, prevSelEnd, se, resTv);
            if(getIfSpan) {
                cExprText.setSelection(se[0], se[1]);
                prevSelStart = se[0]; prevSelEnd = se[1]; }
            if (se[0]!=se[1]) {cExprText.getText().delete(se[0], se[1]);}
            prevprevSelStart = se[0];
            cExprText.getText().insert(prevprevSelStart,  bTxt);
            // Function names inserted with oSpan get a white span with no row, so the cursor and
            // delete key treat them as one unit and recalc leaves them as text.
            if(oSpan) {cExprText.getText().setSpan(new MyRepSpan(-1, -1, null, "", (float) 0.0, new int[]{0, 0, 0}), prevprevSelStart, bTxt.length() + prevprevSelStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
            prevSelStart = bTxt.length() + prevprevSelStart; cExprText.setSelection(prevSelStart);
        }
        // A 30 ms buzz when VIB_ON_TOUCH is on.
        vibrate(30);
    }

    /**
     * Function keys insert their tag, or their label when the tag is missing or empty, as one
     * span.
     */
    public void onFuncClicked(View v) {
        Button cButt = (Button) v;
        String bTxt = "";
        if(cButt.getTag()!=null){
            bTxt = cButt.getTag().toString();}
        if(bTxt.equals("")) {
            bTxt = cButt.getText().toString();
        }
        buttextsend(bTxt, true);
    }

    /**
     * Digit and operator keys insert plain text; the remembered selection collapses onto the
     * cursor afterwards.
     */
    public void onBtClicked(View v) {
        myButton cButt = (myButton) v;
        String bTxt = "";
        if(cButt.getTag()!=null){
            bTxt = cButt.getTag().toString();}
        if(bTxt.equals("")) {
            bTxt = cButt.getText().toString();
        }
        buttextsend(bTxt, false);
        prevSelEnd = prevSelStart;
    }

    /**
     * Inserts a new row at the index of the pressed button's row, so the new row comes before it.
     * When the focused expression is in that row or a later one and has a selection, the selected
     * text moves into the new row and is replaced by a link to it. Hints are renumbered and a
     * forced recalc from row 0 follows.
     */
    public void onAddAfterClickedd(View v) {
        int counter;
        String ExprTxt=null;
        if(prevFocus.getClass()==EditTextSelectable.class) {
            int RCLCC =  getIndInParent(findPLL2(v));
            EditTextSelectable cExprText;
            SpannableStringBuilder result = null;
            MyRepSpan [] gSp = null;
            int prvRCLCC;
            int  prevprevSelStart;
            cExprText = (EditTextSelectable) prevFocus;
            prevSelStart = cExprText.getSelectionStart();
            prevSelEnd = cExprText.getSelectionEnd();
            prevprevSelStart = prevSelStart;
            findPLL2(prevFocus);
            boolean ToaddLnk = false;
            prvRCLCC = getIndInParent(findPLL2(prevFocus));

            // the selected part of a later row moves into the new row and is replaced by a link to it
            if(prvRCLCC >= RCLCC){
            if (prevSelStart != prevSelEnd) {
                ExprTxt = (cExprText.getText().toString()).substring(prevSelStart, prevSelEnd);
                ToaddLnk = true;
                result = new SpannableStringBuilder(cExprText.getText());
                gSp = result.getSpans(prevSelStart, prevSelEnd, MyRepSpan.class);
            }}
            // The focused row moves down one, hence prvRCLCC + 1 below.
            inflateAddRow(ExprTxt, RCLCC);


            LinearLayout FrmRes = null;


            if(ToaddLnk){
            FrmRes = (LinearLayout) mContainerView.getChildAt(RCLCC);
            TextView t = ((TextView) FrmRes.findViewById(R.id.resText));
            // A temporary value, so AddLnk inserts "0" until the forced recalc evaluates the new
            // row.
            t.setText("0");

            EditTextSelectable ToXpr = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(prvRCLCC+1), ExprTextIndPth);

            EditTextSelectable FrmXpr = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(RCLCC), ExprTextIndPth);
            // Links in the moved text that point above the new row are recreated there at offsets
            // relative to the selection start: a selection 4..9 with a link over 6..7 gives a link
            // over 2..3. Links to rows at or below it stay as plain text.
            for (int ii = 0; ii < gSp.length; ii++) {
                MyRepSpan span = gSp[ii];
                LinearLayout precLay = (LinearLayout) span.exprInst;
                if (precLay != null) {
                    int PrecedentInd = getIndInParent(precLay);
                    if(PrecedentInd<RCLCC){
                        String PrecedentName = "";
                        if((SHOW_EXPRNM)&&(PrecedentInd>-1)){
                            EditTextSelectable PrecedentNameET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ExprNmIndPth);
                            PrecedentName = PrecedentNameET.getText().toString();
                            PrecedentName = getMTname(PrecedentName);
                        }
                        FrmXpr.getText().setSpan(new MyRepSpan(intColors[1], intColors[1], span.exprInst, PrecedentName, (float) 0.0, new int[]{0, 0, 0}), cExprText.getText().getSpanStart(span) - prevprevSelStart, cExprText.getText().getSpanEnd(span) - prevprevSelStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // AddLnk replaces the still-remembered selection with a link to the new row; that row
            // is earlier, so it becomes a live link.
            AddLnk(ToXpr, FrmRes);

            }


            // Hints show each row's index, so the rows from the new one down are renumbered.
            for (counter = RCLCC; counter < mContainerView.getChildCount(); counter++) {
                EditTextSelectable ExprNm = (EditTextSelectable) getChildByIndPath((ViewGroup) mContainerView.getChildAt(counter), ExprNmIndPth);

                ExprNm.setHint(String.valueOf(counter));

            }
            // The pass reaches the new row before the row linking to it, so the link gets its real
            // value.
            recalc(0, true, false);


        }
    }

    public void onDeleteClicked(View v) {
        mDeleteClicked(v);
    }

    /**
     * The last row cannot be deleted unless it is the only one. A first pass with repLace rewrites
     * links to this row in later rows as its expression; the row is then removed, rows from its
     * old index are re-evaluated and renumbered, and an emptied sheet gets a fresh focused row.
     * Deleting row 0 = "2" under "2+1", whose 2 links it, leaves plain "2+1".
     */
    private void mDeleteClicked(View v) {
        int counter;
        int RCLCC = getIndInParent(findPLL2(v));
        if((RCLCC<(mContainerView.getChildCount()-1))||(mContainerView.getChildCount()==1)) {
            recalc(RCLCC, false, true);
            mContainerView.removeView(findPLL2(v));
            if(RCLCC<=mContainerView.getChildCount()-1){
                // Only when a row now sits at the old index.
                recalc(RCLCC, true, false);
            }
            for (counter = RCLCC; counter < mContainerView.getChildCount(); counter++) {
                EditTextSelectable ExprNm = (EditTextSelectable) getChildByIndPath((ViewGroup) mContainerView.getChildAt(counter), ExprNmIndPth);

                ExprNm.setHint(String.valueOf(counter));

            }
            if (mContainerView.getChildCount() == 0) {
                inflateEditRow(null, -1);
                EditTextSelectable ExprText = (EditTextSelectable) getChildByIndPath((ViewGroup) mContainerView.getChildAt(0), ExprTextIndPth);
                ExprText.requestFocus();
                prevFocus = ExprText;
                prevSelStart = 0;
            }
        }
    }


    private void vibrate(long ms) {
        if(VIB_ON_TOUCH) {
            Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            myVib.vibrate(ms);
        }
    }

    float DEFAULT_TXTSZ = -1.0f;
    String TAG = "GestureListenerActivity";
    /**
     * Fling handling ignores travel over 350 px on either axis and logs a left or right swipe when
     * horizontal speed and distance both exceed 100; the other callbacks log and defer to the
     * defaults.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        int swipe_Min_Distance = 100;
        int swipe_Max_Distance = 350;
        int swipe_Min_Velocity = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i(TAG, "[CALLBACK_GL] boolean onSingleTapConfirmed(e:" + e + ")");
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i(TAG, "[CALLBACK_GL] boolean onDoubleTap(e:" + e + ")");
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(TAG, "[CALLBACK_GL] boolean onFling(e1:" + e1 + ", e2:" + e2 + ", velocityX:" + velocityX
                    + ", velocityY:" + velocityY);
            float xDistance = Math.abs(e1.getX() - e2.getX());
            float yDistance = Math.abs(e1.getY() - e2.getY());
            if ((xDistance > swipe_Max_Distance) || (yDistance > swipe_Max_Distance)) {
                return false;
            }
            float velX = Math.abs(velocityX);
            Math.abs(velocityY);
            if ((velX > swipe_Min_Velocity) && (xDistance > swipe_Min_Distance)) {
                if (e1.getX() > e2.getX()) {
                    Log.i(TAG, "Swipe Left");
                } else {
                    Log.i(TAG, "Swipe Right");
                }
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i(TAG, "[CALLBACK_GL] void onShowPress(e:" + e + ")");
            super.onShowPress(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i(TAG, "[CALLBACK_GL] void onLongPress(e:" + e + ")");
            super.onLongPress(e);
        }
    };
    /**
     * Builds a row from R.layout.row, wires its buttons, name field, expression field and result
     * view, and adds it at position (-1 appends). The initial text is set before the text watcher
     * is attached, so building a row triggers no recalc.
     */
    private void inflateEditRow(String Expr, int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row, null, false);
        final LinLayWithCustBorder rowLayout = (LinLayWithCustBorder) rowView.findViewById(R.id.rowLayout);
        ImageButton deleteButton = (ImageButton) rowView.findViewById(R.id.buttonDelete);
        EditTextSelectable ExprText = (EditTextSelectable) rowView.findViewById(R.id.exprText);
        EditTextSelectable ExprNm = (EditTextSelectable) rowView.findViewById(R.id.exprNm);
        ImageButton ClBrdCopyRes = (ImageButton) rowView.findViewById(R.id.ClBrdCopyRes);

        TextView ResText = (TextView) rowView.findViewById(R.id.resText);

        ImageButton buttonAddAfter = (ImageButton) rowView.findViewById(R.id.buttonAddAfter);
        buttonAddAfter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                                onAddAfterClickedd(v);
            }
        });

        // Long press opens the sheet picker and remembers this row's index as the paste position.
        buttonAddAfter.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                GridLayout select_paste_sh_lay = (GridLayout) findViewById(R.id.select_paste_sh_lay);
                select_paste_sh_lay.setVisibility(View.VISIBLE);
                select_paste_sh_lay.bringToFront();
                insert_sqs = getIndInParent((View) v.getParent().getParent());
                return true;
            }
        });


        // The hint is the index the row gets when appended; callers that insert elsewhere renumber
        // afterwards.
        ExprNm.setHint(String.valueOf(mContainerView.getChildCount()));
        if(SHOW_EXPRNM){ExprNm.setVisibility(View.VISIBLE);
        } else {ExprNm.setVisibility(View.GONE);}



        // while the name field is edited in the lower half, shrink the layer above so it stays visible
        ExprNm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Layer height before shrinking, 0 while not shrunk. On a 1920 px screen a field whose
            // bottom is below 960 px gets a layer 960 px less the field's height, restored on
            // focus loss.
            public int prev_ht = 0;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int[] corners = new int[2];
                    ExprNm.getLocationInWindow(corners);
                    if (corners[1] + ExprNm.getHeight() > getResources().getDisplayMetrics().heightPixels/2) {
                        RlfloatTV = (floaTextVw) findViewById(R.id.miscLayer);
                        prev_ht = RlfloatTV.getLayoutParams().height;
                        int screenHeight = getResources().getDisplayMetrics().heightPixels;
                        RlfloatTV.getLayoutParams().height = screenHeight/2 - ExprNm.getHeight();
                    }
                } else {
                    if (prev_ht != 0) {
                        RlfloatTV.getLayoutParams().height = prev_ht;
                        prev_ht = 0;
                    }
                }
            }
        });


        // Name edits go to ExprNm_afterTextChanged unless a programmatic edit is in progress.
        ExprNm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (!blockAfterTextChangedEvent) {
                    ExprNm_afterTextChanged( ExprNm);
                }
            }
        });



        // Each touch on the name field hides the soft keyboard, then lets normal handling
        // continue.
        ExprNm.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                InputMethodManager imm = (InputMethodManager)ACTv.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });


        if(Expr!=null&&!Expr.isEmpty()) {
            ExprText.setText(Expr);
        } else {
            ExprText.setText("");
        }


        // long press pastes the clipboard content into the expression
        ClBrdCopyRes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                if(myClipboard.getText()==null) {return true;}
                String text = myClipboard.getText().toString();
                // Clipboard text loses commas (turned into dots), spaces, "#", "@" and "..": "#"
                // and "@" make up the saved-entry markers, and ".." is the marker Evaluate3 adds.
                // A selection is deleted first with watchers blocked, then the text goes in at the
                // cursor.
                text = text.replace(",", ".");
                text = text.replace(" ", "");
                text = text.replace("#", "");
                text = text.replace("@", "");
                text = text.replace("..", "");
                if(ExprText.getSelectionStart()!=ExprText.getSelectionEnd()) {
                    prevSelStart = ExprText.getSelectionStart();
                    blockAfterTextChangedEvent = true;
                    ExprText.getText().delete(ExprText.getSelectionStart(), ExprText.getSelectionEnd());
                    prevSelEnd = prevSelStart;
                    ExprText.setSelection(prevSelStart);
                    blockAfterTextChangedEvent = false;
                }
                ExprText.requestFocusFromTouch();


                ExprText.getText().insert(ExprText.getSelectionStart(), text);
                Toast.makeText(getApplicationContext(), "!!!", Toast.LENGTH_SHORT).show();

                ExprText_afterTextChanged();
                return true;
            }
        });




        ResText.setText("");

        ResText.setText("");
        // sliding over the result changes its digit count, tapping it links the result into the focused expression
        ResText.setOnTouchListener(new View.OnTouchListener() {
            float dX;
            int mvC=0;
            boolean slide=false;
            @Override
            public boolean onTouch(View v, MotionEvent e) {if (e.getAction() == MotionEvent.ACTION_DOWN) {
                dX = e.getRawX();
                mvC = 0;
                slide = false;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Each 40 px of horizontal travel is one step; left lowers the row's digit
                    // count and right raises it, within 1 to 11. An 85 px drag left from 4 digits
                    // passes two steps and gives 2. Only this row is recalculated, and its
                    // selection is put back afterwards.
                    int mX = (int) (e.getRawX() - dX) / 40;
                    if (mX != mvC) {
                        slide = true;
                        int cRw = getIndInParent(findPLL2(ResText));
                        EditTextSelectable ExprText = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(cRw), ExprTextIndPth);
                        int cMAX_DIG = ExprText.cMax_DIG;
                        if (mX - mvC < 0) {if (cMAX_DIG > 1) {cMAX_DIG -= 1;vibrate(30);}
                        } else {if (cMAX_DIG < 11) {cMAX_DIG += 1;vibrate(30);}
                        }
                        mvC = mX;
                        if (ExprText.cMax_DIG != cMAX_DIG) {
                            ExprText.cMax_DIG = cMAX_DIG;
                            int prevSelStart2=ExprText.getSelectionStart();
                            int prevSelEnd2=ExprText.getSelectionEnd();
                            recalc(cRw, false, false);
                            ExprText.setSelection(prevSelStart2, prevSelEnd2);
                        }
                    }
                } else if ((e.getAction() == MotionEvent.ACTION_UP)&&(slide==false)&&(prevFocus!=null)){
                    // A tap without sliding links this row's result into the focused expression at
                    // its current selection; AddLnk makes it a live link only when this row is
                    // above the focused one.
                    TextView ResTV = (TextView) v;
                    EditTextSelectable cExprText = (EditTextSelectable) prevFocus;
                    if (cExprText!=null) {
                        LinearLayout preclay = findPLL2(ResTV);
                        if((preclay!=null)||(ResTV!=null)){
                            prevSelStart = cExprText.getSelectionStart();
                            prevSelEnd = cExprText.getSelectionEnd();
                            AddLnk(cExprText, preclay);
                        }}}
                return true;
            }
        });

        ResText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        ResText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });


        InputMethodManager imm = (InputMethodManager)ACTv.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ExprText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);


        ExprText.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return false;
            }
        });


        ExprText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        ExprText.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });


        ExprText.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });

        // keep the cursor and selection from landing inside a linked result
        ExprText.setOnSelChangeListener(new EditTextSelectable.OnSelChangeListener() {
            @Override
            public void OnSelChange(int start, int end) {
                int [] se = new int[]{0, 0};
                TextView [] resTv = new TextView[] {null};
                Boolean getIfSpan = CorrIfSpan(ExprText, start, end, se, resTv);
                if(getIfSpan) {
                if ((se[1] < ExprText.getText().length()+1)&&(se[0]>-1)) {
                    ExprText.disableEventSelChange = true;
                    if (start != end) {
                        ExprText.setSelection(se[0], se[1]);
                        prevSelStart = se[0]; prevSelEnd = se[1];
                    } else {
                        ExprText.setSelection(se[1]);
                        prevSelStart = se[1]; prevSelEnd = se[1];
                    }
                    ExprText.disableEventSelChange = false;
                } else {prevSelStart = start; prevSelEnd = end;}}
            }
        });


        // The long press is consumed, so the field's own long-press handling never runs.
        ExprText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {


                return true;
            }
        });

        ExprText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,    ContextMenu.ContextMenuInfo menuInfo) {



                Toast.makeText(getApplicationContext(), "selStart is ", Toast.LENGTH_SHORT).show();

            }
        });



        // On focus, this field becomes prevFocus and its selection is remembered; the keyboard is
        // kept hidden either way.
        ExprText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {

                    prevFocus = getCurrentFocus();
                    EditTextSelectable cExprText = (EditTextSelectable) prevFocus;
                    prevSelStart = cExprText.getSelectionStart();
                    prevSelEnd = cExprText.getSelectionEnd();
                    InputMethodManager imm = (InputMethodManager)ACTv.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
                else {getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  }
            }
        });


        // custom selection: drag to select, with an optional pressure-based mode and a floating magnifier text
        ExprText.setOnTouchListener(new View.OnTouchListener() {
            // State for one field's gesture: anchor and end offsets (-1 when unset), last time,
            // position and pressure, and the smoothed pressure values the pressure mode builds up.
            View prevFocus_touch = null;
            Paint paint;
            private long prvTime;
            private double ddPress = 0.0;
            private double prvddPress = 0.0;
            private double dPress = 0.0;
            int startSelPos = -1;
            int endSelPos = -1;
            float prvX, prvY;
            float prvPressure = 0.0f;
            @Override
            public boolean onTouch(View v, MotionEvent event) {


            View tmpVw5;
            EditTextSelectable cExprText5;
            InputMethodManager imm;

            // Requires a focused view. When the focused view is not an EditTextSelectable, the
            // touch is consumed without effect.
            if(getCurrentFocus().getWindowToken() == null) {
                return false;
            }

            tmpVw5 = getCurrentFocus();
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (tmpVw5.getClass() == EditTextSelectable.class) {
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
            } else {
                return true;
            }

            prevFocus_touch = prevFocus;

            tmpVw5 = getCurrentFocus();
            if (tmpVw5.getClass() == EditTextSelectable.class) {
                cExprText5 = (EditTextSelectable) tmpVw5;
            } else {
                return true;
            }

            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);

            // Press: classic mode anchors the selection at the touched offset at once; pressure
            // mode leaves the anchor at -1 until pressure builds. Returning true keeps the move
            // and lift events coming here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                if (getCurrentFocus() != v) {prevFocus_touch = prevFocus;}
                float x = event.getX(); float y = event.getY();
                paint = new Paint();
                paint.setColor(Color.BLUE); paint.setAntiAlias(true);
                paint.setStrokeWidth(3); paint.setStyle(Paint.Style.STROKE);
                prvTime = System.currentTimeMillis();
                prvPressure = event.getPressure();
                dPress = 0.0;
                if (!SELECTION_NEW) {
                    int SelPos = ExprText.getOffsetForPosition(x, y);
                    startSelPos = SelPos;
                }
                prvX = x; prvY = y;
                } catch (Throwable e) {
                }
                return true;
            }

                // Lift or cancel: the selection runs from anchor to lift point in ascending order,
                // so down at 7 and up at 2 selects 2..7. A lift on a field that was not focused
                // focuses it and sets the anchor to the end point, so a tap only places the
                // cursor. The magnifier and ring are then reset.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {

                    float x = event.getX();
                    float y = event.getY();
                    endSelPos = ExprText.getOffsetForPosition(x, y);

                    if ((event.getAction() == MotionEvent.ACTION_UP) && (v != getCurrentFocus())) {
                        v.requestFocusFromTouch();
                        cExprText5 = (EditTextSelectable) v;
                        startSelPos = endSelPos;
                    }


                    if ((getCurrentFocus() == v)&&(startSelPos > -1)&&(endSelPos > -1)) {
                        int tmp = startSelPos;
                        if (startSelPos > endSelPos) {
                            startSelPos = endSelPos;
                            endSelPos = tmp;
                        }
                        cExprText5.setSelection(startSelPos, endSelPos);
                    }

                    floatTV.setText("");

                    startSelPos = -1;
                    RlfloatTV.radius = 0;
                    RlfloatTV.paint2.setColor(Color.GREEN);
                    RlfloatTV.animate();
                    RlfloatTV.radius2 = 0;
                    prevFocus_touch = null;
                    return true;

                }

                // Moves count only on the focused field.
                if (getCurrentFocus() == v) {
                    long cTime = System.currentTimeMillis(); long dTime = cTime - prvTime;
                    float x = event.getX(); float y = event.getY();
                    int SelPos = ExprText.getOffsetForPosition(x, y);
                    float pressure = 0;
                    float amount = (float) .0002;
                    float pThrsld = amount/2;
                    double dl = 0;
                    // Pressure mode: pressure above 0.1 is cubed, its rise since the last event is
                    // smoothed with weights 0.95 and 0.05 (drops count as 0), and dPress adds
                    // (smoothed rise - 0.002) per millisecond since the last event, less 1e-9
                    // times the squared travel, never going below 0. A reading of 0.6 becomes 0.5³
                    // = 0.125; 100 px of travel costs 0.00001.
                    if (SELECTION_NEW) {
                        pressure = event.getPressure() - 0.1f;
                        if (pressure < 0) {
                            pressure = 0.0f;
                        }
                        pressure = pressure * pressure * pressure;
                        ddPress = pressure - prvPressure;

                        ddPress = prvddPress * 0.95 + 0.05 * ddPress;
                        if (ddPress < 0.0) {
                            ddPress = 0.0;
                        }
                        double dY = prvY - y;
                        double dX = prvX - x;
                        dl = Math.sqrt(dY * dY + dX * dX);
                        double dPressure = ddPress - 0.002;
                        dPress += dPressure / dTime - (dl * dl) * 0.000000001;
                        if (dPress < 0) {
                            dPress = 0.0;
                        }
                        if (getCurrentFocus() == v) {
                            // Above the 0.0001 threshold the anchor is set once at the current
                            // offset and the ring turns red; below it the cursor just follows the
                            // finger.
                            if (pThrsld < dPress) {
                                if (startSelPos == -1) {
                                    startSelPos = SelPos;
                                    RlfloatTV.paint2.setColor(Color.RED);
                                }
                            } else {
                                cExprText5.setSelection(SelPos, SelPos);

                            }
                        }
                    }
                    // Once anchored, the selection spans anchor to finger in ascending order.
                    if (startSelPos > -1) {
                        endSelPos = ExprText.getOffsetForPosition(x, y);
                        int startSelPos2 = startSelPos;
                        int endSelPos2 = endSelPos;
                        if (startSelPos > endSelPos) {
                            endSelPos2 = startSelPos;
                            startSelPos2 = endSelPos;
                        }
                        cExprText5.setSelection(startSelPos2, endSelPos2);
                    }
                    // Touch position relative to the layer: offsets of the three enclosing views
                    // plus the touch point, less the scroll of the ScrollView four levels up, so
                    // these casts rely on how the field is nested in the row and list.
                    View tmpxw1 = (View) v.getParent();
                    View tmpxw2 = (View) tmpxw1.getParent();
                    View tmpxw3 = (View) tmpxw2.getParent();
                    ScrollView tmpxw4 = (ScrollView) tmpxw3.getParent();
                    float ax = tmpxw1.getLeft() + x + tmpxw2.getLeft() + tmpxw3.getLeft();
                    float ay = tmpxw1.getTop() + y + tmpxw2.getTop() - tmpxw4.getScrollY();

                    int DLng = 15;
                    int lftstr;
                    int rtend;
                    String lft, rt;
                    String rtstr3dot;
                    String lftstr3dot;


                    // The magnifier shows up to 15 characters each side of the finger's offset,
                    // with "..." where the text goes on. At offset 3 in a 50-character text it
                    // shows characters 0..18 with no leading dots and a trailing "...".
                    if ((startSelPos > -1)||(SELECTION_NEW)) {
                        lftstr = SelPos - DLng;
                        lftstr3dot = "...";
                        if (lftstr < 0) {
                            lftstr = 0;
                            lftstr3dot = "";
                        }

                        int cExprTextLng = cExprText5.getText().toString().length();
                        rtend = SelPos + DLng;
                        rtstr3dot = "...";
                        if (rtend > cExprTextLng) {
                            rtend = cExprTextLng;
                            rtstr3dot = "";
                        }

                        lft = lftstr3dot + cExprText5.getText().toString().substring(lftstr, SelPos);
                        rt = cExprText5.getText().toString().substring(SelPos, rtend) + rtstr3dot;
                        floatTV.setText(lft);


                        float lftdx = floatTV.getPaint().measureText(lft);

                        SpannableStringBuilder Spanstr = new SpannableStringBuilder(lft + rt);

                        if (cExprText5.getSelectionStart() != cExprText5.getSelectionEnd()) {
                            int spanstrStart = SelPos - lft.length();
                            // A text offset k sits at k - spanstrStart in Spanstr, since lft already
                            // includes any leading dots. Example: SelPos 40 with a cut left side
                            // gives an 18-character lft, so offset 30 maps to 8.
                            int cExprTextgetSelStart = cExprText5.getSelectionStart() - spanstrStart;
                            int cExprTextgetSelEnd = cExprText5.getSelectionEnd() - spanstrStart;
                            if (cExprTextgetSelStart < 0) {
                                cExprTextgetSelStart = 0;
                            }
                            if (cExprTextgetSelStart > Spanstr.length()) {
                                cExprTextgetSelStart = Spanstr.length();
                            }
                            if (cExprTextgetSelEnd < 0) {
                                cExprTextgetSelEnd = 0;
                            }
                            if (cExprTextgetSelEnd > Spanstr.length()) {
                                cExprTextgetSelEnd = Spanstr.length();
                            }

                            Spanstr.setSpan(new BackgroundColorSpan(Color.CYAN), cExprTextgetSelStart, cExprTextgetSelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            Spanstr.setSpan(new ForegroundColorSpan(Color.BLACK), cExprTextgetSelStart, cExprTextgetSelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // A red "|" marks the finger's offset, and a selection in view is drawn
                        // black on cyan.
                        Spanstr.insert(lft.length(), "|");
                        Spanstr.setSpan(new ForegroundColorSpan(Color.RED), lft.length(), lft.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        floatTV.setText(Spanstr);


                        float screenHeight = getResources().getDisplayMetrics().heightPixels;
                        float screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // Placed so the "|" lands 7% of the screen width left of the finger and
                        // 15% of its height above; a position off the left or top is pushed back
                        // by 30% of that dimension.
                        float fTVx = ax - (float) 0.07 * screenWidth;
                        float fTVy = ay - (float) 0.15 * screenHeight;
                        fTVx = fTVx - lftdx;

                        if (fTVx < 0) {
                            fTVx = fTVx + (float) 0.3 * screenWidth;
                        }
                        if (fTVy < 0) {
                            fTVy = fTVy + (float) 0.3 * screenHeight;
                        }

                        floatTV.setX(fTVx);
                        floatTV.setY(fTVy);

                        floatTV.bringToFront();
                        floatTV.animate();
                    }
                    if (SELECTION_NEW) {
                        // Ring radius is 150 at no pressure and reaches radius2 = 300 exactly when
                        // dPress hits the threshold. Beyond that it approaches 600 but never
                        // reaches it: a raw 305 becomes 300 + 300 - 300/6 = 550.
                        float radius = ((float) dPress + amount/2) / amount * 300;
                        RlfloatTV.radius2 = (amount/2 + pThrsld) / amount * 300;
                        if (radius > RlfloatTV.radius2) {
                            radius = RlfloatTV.radius2 + 300 - 300 / (1 + radius - RlfloatTV.radius2);
                        }
                        RlfloatTV.ax = ax;
                        RlfloatTV.ay = ay;
                        RlfloatTV.radius = radius;
                        RlfloatTV.animate();

                        // The previous values advance only in pressure mode, the only place they
                        // are read.
                        prvTime = cTime;
                        prvPressure = pressure;
                        prvddPress = ddPress;
                        prvY = y;
                        prvX = x;
                    }


                }

                return true;
            }
        });


        // A click records the focused field and its cursor; a cursor inside a link moves to the
        // link's end.
        ExprText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(getCurrentFocus()!=null) {
                    prevFocus = getCurrentFocus();
                    if (prevFocus.getClass() == EditTextSelectable.class) {
                        EditTextSelectable cExprText = (EditTextSelectable) prevFocus;
                        prevSelStart = cExprText.getSelectionStart();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        int[] se = new int[]{0, 0};
                        TextView[] resTv = new TextView[]{null};
                        Boolean getIfSpan = CorrIfSpan(cExprText, prevSelStart, prevSelStart, se, resTv);
                        if(getIfSpan){
                            prevSelStart = se[1];
                            cExprText.setSelection(prevSelStart);
                        }
                    }
                }
                }
        });


        // Every change to the expression, from keys, paste or the system, goes through
        // ExprText_afterTextChanged, whose guards filter out programmatic ones.
        ExprText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                ExprText_afterTextChanged();
            }
        });


        if (position == -1) {
            position = mContainerView.getChildCount();
        }

        mContainerView.addView(rowView, position);


        rowLayout.setTag("rowLayout");
        // A new last row hides its delete button, since mDeleteClicked refuses to remove the last
        // of several rows; ExprText_afterTextChanged and ExprNm_afterTextChanged show it on the
        // previous last row before appending.
        if(getIndInParent(rowLayout)==mContainerView.getChildCount()-1){

            deleteButton.setVisibility(View.INVISIBLE);
        }

        ExprText.setTag("exprText");

        ResText.setTag("resText");
        // load_sht overrides this with the stored digit count.
        ExprText.cMax_DIG = MAX_DIG;
        ResText.setVisibility(View.VISIBLE);

        // Paths are taken from this row's root and work for every row, as all share one layout.
        findChildIndPath(rowLayout, ExprNm, ExprNmIndPth);
        findChildIndPath(rowLayout, ExprText, ExprTextIndPth);

        findChildIndPath(rowLayout, ResText, ResTextIndPth);

        // Border geometry from the default button text size: 42 px gives radius 21 and rcx = rcy =
        // 105.
        rowLayout.radius = (int) DEFAULT_TXTSZ/2;
        rowLayout.rcx = rowLayout.radius*5;
        rowLayout.rcy = rowLayout.rcx;
        // The selection action mode is created, but nothing is prepared or handled here.
        ExprText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });



    }


    /**
     * Overload for evaluation only, with no table to write.
     */
    private void recalc(int RCLCC, boolean forced, boolean repLace){recalc(RCLCC, forced, repLace, "");}

    /**
     * Acts only while names are shown. Editing the last row's name adds a row, as expression edits
     * do, and a recalc from this row lets later links pick up the name: prev_val includes the
     * name, so a new name counts as a change.
     */
    public void ExprNm_afterTextChanged(EditTextSelectable ExprNm) {
        if((!blockAfterTextChangedEvent)&&(SHOW_EXPRNM)){
            blockAfterTextChangedEvent = true;
            int RCLCC = getIndInParent(findPLL2(ExprNm));

            if(RCLCC == mContainerView.getChildCount()-1){
                ImageButton buttonDelete = (ImageButton)mContainerView.getChildAt(mContainerView.getChildCount()-1).findViewById(R.id.buttonDelete);
                buttonDelete.setVisibility(View.VISIBLE);
                inflateAddRow(null, -1);
            }



            recalc(RCLCC, false, false);
            blockAfterTextChangedEvent = false;

        }
    }



    public void onCancPasteClk(View v) {
        GridLayout select_paste_sh_lay = (GridLayout) findViewById(R.id.select_paste_sh_lay);
        select_paste_sh_lay.setVisibility(View.GONE);
    }

    /**
     * Ignored during programmatic edits, during recalc and while the drawer is open. Recalc runs
     * from the edited row to the end; when that row was last, its delete button appears and a
     * blank row is appended below it.
     */
    public void ExprText_afterTextChanged() {
        if((!blockAfterTextChangedEvent)&&(!reCalculation)&&(!onDrawer)){
            blockAfterTextChangedEvent=true;

            prevFocus = getCurrentFocus();
            EditTextSelectable cExprText = (EditTextSelectable) prevFocus;
            prevSelStart = cExprText.getSelectionStart();
            int RCLCC = getIndInParent(findPLL2(prevFocus));

            recalc(RCLCC, false, false);

            if (RCLCC == mContainerView.getChildCount() - 1) {
                ImageButton buttonDelete = (ImageButton) mContainerView.getChildAt(mContainerView.getChildCount() - 1).findViewById(R.id.buttonDelete);
                buttonDelete.setVisibility(View.VISIBLE);
                inflateAddRow(null, -1);
            }
            blockAfterTextChangedEvent = false;
        }
    }

    // the name up to the first opening bracket
    private String getMTname(String mName) {
        // "Area(m2)" gives "Area"; a name without a bracket is returned whole.
        int lng = mName.length();
        String PN = "";
        char ch;
        for(int i = 0; i<lng; i++){
            ch = mName.charAt(i);
            if((ch=='[')||(ch=='(')||(ch=='{')){
                break;
            }
            PN = PN + ch;
        }
        return PN;
    }





    /**
     * Walks the rows from RCLCC to the end in order. Live links are only made to earlier rows (see
     * AddLnk), so each link reads a result already refreshed in this pass. Each row has two
     * copies: tmp_expr, shown in the field, where links show the linked row's displayed result,
     * and formula_Spans, evaluated, where links hold its full-precision value. With add_to_table
     * set it writes the rows to that table instead and evaluates nothing.
     */
    private void recalc(int RCLCC, boolean forced, boolean repLace, String add_to_table) {



        if(!reCalculation) {
            reCalculation = true;
            String EvResult;
            int im = mContainerView.getChildCount();
            int counter;
            boolean Rclcd[] = new boolean[im];
            boolean RCLCed = false;
            String formula;
            int fSpanStart, cSpanStart;
            int fSpanEnd, cSpanEnd;
            new SpannableStringBuilder();
            SpannableStringBuilder tmp_expr = new SpannableStringBuilder();
            SpannableStringBuilder formula_Spans = new SpannableStringBuilder();
            SpannableStringBuilder precText = new SpannableStringBuilder();
            // when saving, the scroll position and focused row are stored first
            if(!add_to_table.equals("")){
                ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollView);
                int scrY = mScrollView.getScrollY();
                ContentValues newValues = new ContentValues();
                newValues.put("expr", "#sc"+String.valueOf(scrY));
                WritableDatabase.insert(add_to_table, null, newValues);
                int prevFocus_int = getIndInParent(findPLL2(prevFocus));
                ContentValues newValues2 = new ContentValues();
                newValues2.put("expr", "#fc"+String.valueOf(prevFocus_int));
                WritableDatabase.insert(add_to_table, null, newValues2);

            }

            for (counter = RCLCC; counter < im; counter++) {
                int cldVal = counter;
                EditTextSelectable ExprText = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(cldVal), ExprTextIndPth);
                EditTextSelectable ExprNm = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(cldVal), ExprNmIndPth);
                // The saved entry starts as name@1#text, before any link is touched.
                String add_to_table_str = ExprNm.getText().toString()+"@1#"+ExprText.getText().toString();

                formula = ExprText.getText().toString();
                tmp_expr.clearSpans();
                tmp_expr.clear();
                tmp_expr.append(ExprText.getText());

                // Links are read from the displayed copy while the formula copy is edited
                // alongside it.
                MyRepSpan[] gSp = tmp_expr.getSpans(0, tmp_expr.length(), MyRepSpan.class);

                formula_Spans.clearSpans();
                formula_Spans.clear();
                formula_Spans.append(ExprText.getText());

                MyRepSpan[] formula_Spans2 = formula_Spans.getSpans(0, formula_Spans.length(), MyRepSpan.class);


                String EvalET = "";
                int to = gSp.length;

                MyRepSpan span;

                // Both copies are built from the same text, and index ii pairs a link in one with
                // its twin in the other.
                for(int ii=0; ii<to; ii++){


                    span = gSp[ii];
                    MyRepSpan formula_Spans_ii= formula_Spans2[ii];

                    int PrecedentInd = -1;
                    cSpanStart = tmp_expr.getSpanStart(span);
                    cSpanEnd = tmp_expr.getSpanEnd(span);
                    fSpanStart = formula_Spans.getSpanStart(formula_Spans_ii);
                    fSpanEnd = formula_Spans.getSpanEnd(formula_Spans_ii);
                    // Only spans with a real, non-empty range are processed; others are dropped
                    // from the displayed copy.
                    if((cSpanStart>-1)&&(cSpanStart<cSpanEnd)) {
                        try {
                                LinearLayout precLay = (LinearLayout) span.exprInst;
                                PrecedentInd = -1;
                                // Spans with no row (function names, lost links) stay as they are
                                // and are saved with index -1.
                                if (precLay != null) {
                                    // A link whose row has been removed has no parent, so this
                                    // lookup throws and the catch marks the link lost.
                                    PrecedentInd = getIndInParent(precLay);
                                    if (add_to_table.equals("")){
                                            String PrecedentName = "";
                                            if ((SHOW_EXPRNM) && (PrecedentInd > -1)) {
                                                EditTextSelectable PrecedentNameET = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ExprNmIndPth);
                                                PrecedentName = PrecedentNameET.getText().toString();
                                                PrecedentName = getMTname(PrecedentName);
                                            }
                                            TextView PrecedentResTV = (TextView) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ResTextIndPth);
                                            EditTextSelectable PrecedentExprText = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ExprTextIndPth);

                                            EvResult = PrecedentResTV.getText().toString();
                                            // A row whose result view is empty falls back to its
                                            // stored SpanEvalET text.
                                            if (EvResult.equals("")){
                                                EvResult = String.valueOf(PrecedentExprText.SpanEvalET);
                                            }
                                            String VEvResult = PrecedentExprText.VEvalET;
                                            String prevPrecedentResVal = span.prev_val;
                                            // Change when value or name differs from prev_val,
                                            // when replacing or forced, or for the start row.
                                            // RCLCed is not reset between rows, so once any row
                                            // changes, every later row in this pass is evaluated
                                            // too.
                                            if((!prevPrecedentResVal.equals(EvResult+PrecedentName))|(repLace)|(forced)|(counter == RCLCC)) {RCLCed = true;
                                            }

                                            int[] clrs = new int[]{0, 0};
                                            intIndToRGBCol(PrecedentInd, clrs);
                                            tmp_expr.delete(cSpanStart, cSpanEnd);
                                            formula_Spans.delete(fSpanStart, fSpanEnd);

                                            // the row being deleted: its expression replaces the link, bracketed if needed
                                            if((RCLCC == PrecedentInd)&&repLace){
                                                // The row being deleted replaces the link with its
                                                // own expression. Unless that already starts with
                                                // "(" and ends with ")", or nothing else is left,
                                                // brackets are added when the character before is a
                                                // lowercase letter, "*" or "/", the character after
                                                // is "*" or "/", or it starts with "-" outside a "("
                                                // ")" pair. "1+2" inside "3*A" becomes "3*(1+2)"; in
                                                // "A-4" it becomes "1+2-4".
                                                EditTextSelectable PrecXpr = (EditTextSelectable) getChildByIndPath((LinearLayout) mContainerView.getChildAt(PrecedentInd), ExprTextIndPth);

                                                boolean addBrcts = false;
                                                if (PrecXpr.getText().toString().length() > 0) {
                                                    int Plg = PrecXpr.getText().toString().length();
                                                    String firstChr = PrecXpr.getText().toString().substring(0, 1);
                                                    String lastChr = PrecXpr.getText().toString().substring(Plg - 1, Plg);
                                                    if (!firstChr.equals("(")
                                                            || !lastChr.equals(")")
                                                            ) {
                                                        if (tmp_expr.toString().length() > 0) {

                                                            String prvSmb = "";
                                                            String nxtSmb = "";
                                                            char aa = 97;
                                                            int aasc = aa;
                                                            char za = 122;
                                                            int zasc = za;
                                                            if ((addBrcts != true)&&(cSpanStart>0)) {
                                                                prvSmb = tmp_expr.toString().substring(cSpanStart - 1, cSpanStart);
                                                                int casc = prvSmb.charAt(0);
                                                                if ((aasc <= casc)&&(casc <= zasc)) {
                                                                    addBrcts = true;}
                                                                if (prvSmb.equals("*")) {addBrcts = true;}
                                                                if (prvSmb.equals("/")) {addBrcts = true;}
                                                            }
                                                            if ((addBrcts != true)&&(tmp_expr.length() >= cSpanStart + 1)) {
                                                                nxtSmb =  tmp_expr.toString().substring(cSpanStart, cSpanStart + 1);
                                                                if (nxtSmb.equals("*")) {addBrcts = true;}
                                                                if (nxtSmb.equals("/")) {addBrcts = true;}
                                                            }
                                                            if (addBrcts != true) {
                                                                if (prvSmb.equals("(")&&nxtSmb.equals(")")){
                                                                } else
                                                                if (PrecXpr.getText().toString().substring(0, 1).equals("-")) {
                                                                    addBrcts = true;}
                                                            }
                                                        }
                                                        if (addBrcts == true) {
                                                            tmp_expr.insert(cSpanStart, "()");
                                                            cSpanStart += 1;}
                                                    }
                                                }
                                                tmp_expr.insert(cSpanStart, PrecXpr.getText().toString());




                                                precText.clearSpans();
                                                precText.clear();
                                                precText.append(PrecXpr.getText());
                                                MyRepSpan[] precSpans = precText.getSpans(0, precText.length(), MyRepSpan.class);

                                                int precSpanCount = precSpans.length;

                                                MyRepSpan precSpan;
                                                // Links inside the copied expression come along as
                                                // white spans to the same rows, moved by the
                                                // insertion point.
                                                for (int k = 0; k < precSpanCount; k++) {
                                                    precSpan = precSpans[k];
                                                    int precSpanStart = PrecXpr.getText().getSpanStart(precSpan);
                                                    int precSpanEnd = PrecXpr.getText().getSpanEnd(precSpan);
                                                    int tmp_color = -1;
                                                    tmp_expr.setSpan(new MyRepSpan(tmp_color, tmp_color, precSpan.exprInst, "",  (float) 0.0, new int[]{0,0,0}), cSpanStart + precSpanStart, cSpanStart + precSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                }




                                            }
                                            else {
                                                // The display gets the shown result and the formula
                                                // the full-precision value; only the displayed span
                                                // keeps prev_val for the next comparison.
                                                tmp_expr.insert(cSpanStart, EvResult);
                                                formula_Spans.insert(fSpanStart, VEvResult);

                                                MyRepSpan newMyRepSpan = new MyRepSpan(intColors[clrs[1]], intColors[clrs[0]], precLay, PrecedentName, (float) 0.0, new int[]{0,0,0});
                                                newMyRepSpan.prev_val =  EvResult+PrecedentName;
                                                tmp_expr.setSpan(newMyRepSpan, cSpanStart, cSpanStart + EvResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                formula_Spans.setSpan(new MyRepSpan(intColors[clrs[1]], intColors[clrs[0]], precLay, PrecedentName, (float) 0.0, new int[]{0,0,0}), fSpanStart, fSpanStart + VEvResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                            }
                                    }
                            }
                                    // In saving mode each span adds @1#row@0#start@0#end, with the
                                    // offsets as they are in the field now.
                                    if(!add_to_table.equals("")){
                                        add_to_table_str += "@1#"+String.valueOf(PrecedentInd)+"@0#"+String.valueOf(cSpanStart)+"@0#"+String.valueOf(cSpanEnd);
                                    }



                        } catch (Throwable e) {
                            // A failed link is shown as a gray "<lost>" span and the formula copy
                            // is emptied.
                            int[] clrs = new int[]{0, 0};
                            EvResult = "<lost>";
                            intIndToRGBCol(PrecedentInd, clrs);
                            tmp_expr.delete(cSpanStart, cSpanEnd);
                            tmp_expr.insert(cSpanStart, EvResult);
                            tmp_expr.setSpan(new MyRepSpan(Color.GRAY, Color.GRAY, null, "lost", (float) 0.0, new int[]{0,0,0}), cSpanStart, cSpanStart + EvResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            formula_Spans.clear();
                            RCLCed = true;
                        }

                    }else{
                        tmp_expr.removeSpan(span);
                    }
                    // formula follows the formula copy after each link, so with no links it stays
                    // the raw field text.
                    formula = formula_Spans.toString();
                }
                if(!add_to_table.equals("")) {
                    // The entry ends with @3# and the row's digit count and is written as one
                    // database row.
                    int cMAX_DIG = ExprText.cMax_DIG;
                    add_to_table_str += "@3#"+String.valueOf(cMAX_DIG);
                    ContentValues newValues = new ContentValues();
                    newValues.put("expr", add_to_table_str);
                    WritableDatabase.insert(add_to_table, null, newValues);
                }

                // Writes back the text with refreshed links; reCalculation keeps this from
                // re-entering through the watcher.
                ExprText.setText(tmp_expr, TextView.BufferType.SPANNABLE);


                // Evaluated for the start row, after any change in this pass, or when forced, and
                // never in saving mode.
                if (((counter == RCLCC)||(RCLCed)||(forced))&&(add_to_table.equals(""))) {
                            TextView ResTextView = (TextView) getChildByIndPath((LinearLayout) mContainerView.getChildAt(counter), ResTextIndPth);
                            String [] VEvalET = new String[1]; VEvalET[0] = "";
                            int cMAX_DIG = ExprText.cMax_DIG;
                            int [] colrspos = new int [] {0, 0, 0};
                            EvalET = Evaluate3(formula, VEvalET, cMAX_DIG, colrspos);
                            Spannable SpanEvalET = new SpannableString(EvalET);
                            int[] clrs = new int[]{0, 0};
                            intIndToRGBCol(counter, clrs);
                            String superT = "";
                            float exp_str_ht = (float) 0.0;
                            // With SHOW_EXP the result carries its full exponent form as a 25 px
                            // three-run label.
                            if(SHOW_EXP) {exp_str_ht = 25; superT = VEvalET[0];}
                            SpanEvalET.setSpan(new MyRepSpan(intColors[clrs[1]], intColors[clrs[0]], null, superT, exp_str_ht, colrspos), 0, EvalET.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ResTextView.setText(SpanEvalET, TextView.BufferType.SPANNABLE);


                            // Kept for links in later rows: VEvalET as their formula value,
                            // SpanEvalET as a fallback display value.
                            ExprText.VEvalET = VEvalET[0];
                            if(ExprText.SpanEvalET!=null){
                                ExprText.SpanEvalET.clear();
                            }
                            ExprText.SpanEvalET.append(SpanEvalET);
                            Rclcd[counter] = true;
                            int brktsLv = -1;
                            String chr, ETtext;

                            // colour matching brackets by nesting level
                            ETtext = ExprText.getText().toString();
                            // Brackets are coloured by depth counted from 0, so each pair shares a
                            // colour: in "((1)+2)" the outer pair gets intColors[0] and the inner
                            // intColors[1]. An unmatched ")" at level -1 gets intColors[7].
                            for (int e = 0; e < ETtext.length(); e++) {
                                chr = ETtext.substring(e, e + 1);
                                if (chr.equals("(")) {
                                    brktsLv++;
                                    intIndToRGBCol(brktsLv, clrs);
                                    ExprText.getText().setSpan(new ForegroundColorSpan(intColors[clrs[0]]), e, e + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                }
                                if (chr.equals(")")) {
                                    intIndToRGBCol(brktsLv, clrs);
                                    ExprText.getText().setSpan(new ForegroundColorSpan(intColors[clrs[0]]), e, e + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    brktsLv--;
                                }
                            }

                    }




            }

            reCalculation=false;
        }}


    /**
     * Returns the result text to show and fills res[0] with the full value in exponent form (up to
     * 10 fraction digits, "e" before the exponent) and colrspos with the three-run split for its
     * label; digits is the number of significant figures wanted. An empty expression gives "0";
     * any failure while building, evaluating or formatting gives "error".
     */
    private String Evaluate3(String expr, String[] res, int digits, int[] colrspos) {
        String EvStrng1, EvStrng11;
        int exp = 0;
        int i = digits-1;
        // Stays "?" when evaluation fails before a value exists.
        res[0] = "?";
        boolean ExpStl = false;



        if(!expr.equals("")&&!expr.equals(null)) {
            try {

                // Lets shown or stored results be typed back in: ".." markers, grouping spaces and
                // no-break spaces go, and commas become dots for comma-decimal locales.
                expr = expr.replace("..","").replace(" ","").replace("\u00a0", "").replace(",", ".");
                ExpressionBuilder ne = new ExpressionBuilder(expr);
                // pi is the only variable, set to 3.14159265359.
                ne.variables("pi");

                Expression ene = ne.build();

                ene.setVariable("pi", 3.14159265359);

                Double evl = ene.evaluate();

                // First pass in exponent form with digits - 1 fraction digits, only to read the
                // decimal exponent.
                EvStrng11 = exp_format(evl, i);
                res[0] = EvStrng11;

                int rsgn = 0;
                if(evl<0){rsgn = 1;}

                String [] EvStrng1Exp = EvStrng11.split("E");
                exp = Integer.valueOf(EvStrng1Exp[1]);
                int expv2 = 0;
                // A positive exponent allows three more digits, up to 10; a negative one adds one
                // per step below zero. For 1/3 with 4 digits: 3.333E-1, exponent -1, so i becomes
                // 4.
                if(exp>0) {i = i+3; if(i>10){i=10;}
                EvStrng11 = exp_format(evl, i);
                EvStrng1Exp = EvStrng11.split("E");
                }



                if(exp<0) {
                    i = i - exp;
                }


                // Plain form when the exponent is above -MIN_E and at most i, and both stay under
                // 11; otherwise exponent form. 1234.5678 with 4 digits has exponent 3 and i = 6,
                // so it is plain.
                if((-MIN_E<exp)&&(exp<i+1)&&(exp<11)&&(i<11)) {
                    // The integer part gets spaces for grouping; the fraction is cut to i - exp
                    // digits when longer, which for 1234.5678 is 3, giving "1 234" and "568".
                    EvStrng11 = num_format(evl, i);
                    String [] EvStrng2Exp = EvStrng11.split(this.decSeparator2);
                    EvStrng2Exp[0] = EvStrng2Exp[0].replace(this.GroupingSeparator, " ");
                    if(EvStrng2Exp.length>1) {
                        int digits2 = i;
                        if(digits2 > 11) {digits2 = 11;}
                        int EvStrng2Exp1lng = digits2 - exp;
                        if (EvStrng2Exp1lng >= 0) {
                            if(EvStrng2Exp1lng < EvStrng2Exp[1].length()) {
                                EvStrng11 = num_format(evl, EvStrng2Exp1lng);
                                EvStrng2Exp = EvStrng11.split(this.decSeparator2);
                                EvStrng2Exp[0] = EvStrng2Exp[0].replace(this.GroupingSeparator, " ");

                            }
                        }
                        // group fraction digits by three
                        if(EvStrng2Exp.length>1){
                            // Spaces go in every three fraction digits from the left, a trailing
                            // single digit included: "3333" becomes "333 3", so 1/3 with 4 digits
                            // reads "0.333 3". The parts are joined with "." whatever the locale.
                            int en = (EvStrng2Exp[1].length() - 1) / 3;
                            int e = en; while(e > 0){
                                EvStrng2Exp[1] = EvStrng2Exp[1].substring(0, 3*e) + " "+ EvStrng2Exp[1].substring(3*e, EvStrng2Exp[1].length());
                                e--;}
                            if(EvStrng2Exp[1].length()>0) {EvStrng2Exp[0] = EvStrng2Exp[0] + "."+EvStrng2Exp[1];}
                        }
                    }

                    EvStrng1 = EvStrng2Exp[0];

                    EvStrng11 = num_format(evl, i);


                    // expv2 keeps a negative exponent for the label split.
                    if(exp<1) {expv2 = exp;}
                } else {
                    // Exponent form: the mantissa's decimal separator is rewritten as "." and "e"
                    // joins the exponent, so 0.00001234 with 4 digits gives "1.234e-5".
                    ExpStl = true;
                    if(exp<0) {i = i + exp;}

                    if(EvStrng1Exp[0].length()>rsgn+1) {
                        EvStrng1Exp[0] = EvStrng1Exp[0].substring(0, rsgn+1) + "." + EvStrng1Exp[0].substring(rsgn+2, EvStrng1Exp[0].length());
                    }

                    EvStrng1 = EvStrng1Exp[0] + "e"+EvStrng1Exp[1];
                }

                // The full value, up to 10 fraction digits with "e", is kept for later rows and
                // the label.
                res[0] = exp_format(evl, 10).replace("E", "e");
                String [] res2sa = res[0].split("e");


                // The first offset is i + 2 + expv2 + sign (0 when below 2), the second ends the
                // mantissa before "e", the third is the whole length. 1/3 with 4 digits gives 5,
                // 12 and 15; they differ, so ".." is added. For 0.00001234 the first two are both
                // 5 and no marker is added.
                colrspos[0] = i+2+expv2+rsgn;
                if(colrspos[0]<2){colrspos[0] = 0;}
                colrspos[1] = res[0].length()-res2sa[1].length()-1;
                if(colrspos[0]>colrspos[1]){colrspos[0] = colrspos[1];}
                // ".." marks that not all digits are shown
                if(colrspos[0]!=colrspos[1]) {
                    if(ExpStl){
                        EvStrng1 = EvStrng1.replace("e", "..e");
                    } else {EvStrng1 = EvStrng1 + "..";}
                }
                colrspos[2] = res[0].length();

            } catch (Throwable e) {
                EvStrng1 = "error";
            }
        } else {
            res[0] = "0";
            EvStrng1 =  "0";
        }

        return EvStrng1;
    }



    /**
     * Picks a decimal exponent NN by rounding log10, lowered by one when the scaled value starts
     * with 0, keeps short values as Java prints them, and rounds longer ones with BigDecimal,
     * dropping trailing zeros. For 0.5, NN starts at 0, the scaled 0.5 starts with 0, so NN
     * becomes -1, and "0.5" is short enough to return as it is.
     */
    public String formatres(double result_dbl) {
        String EvStrng = String.valueOf(result_dbl);
        int msgn = 0;
        double NN = Math.round(Math.log10(result_dbl));
        double res2 = result_dbl * Math.pow(10,-NN);

        if (result_dbl<0) {msgn = 1;}
        if(String.valueOf(res2).substring(0+msgn, 1).equals("0")) {
            NN = NN-1;
            res2 = result_dbl * Math.pow(10,-NN);
        }


        // Below 1 in magnitude, long forms are rounded: with NN under -3 the mantissa to 7
        // decimals plus "E" and NN, otherwise the value to 6 - NN decimals.
        if(Math.abs(result_dbl)<1) {
            if((String.valueOf(res2).length()-msgn<=8)&&(String.valueOf(EvStrng).length()-msgn<=9)) {EvStrng = String.valueOf(result_dbl);} else
            {
                if(NN<-3) {EvStrng = BigDecimal.valueOf(res2).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString();
                    int nz = EvStrng.length()-1;
                    while (EvStrng.substring(nz, nz+1).equals("0")) {
                        nz = nz-1;
                    }
                    EvStrng = EvStrng.substring(0, nz+1);
                    EvStrng = EvStrng+"E"+String.valueOf(NN);

                } else {EvStrng = BigDecimal.valueOf(result_dbl).setScale((int)(6-NN), BigDecimal.ROUND_HALF_UP).toPlainString();
                    int nz = EvStrng.length()-1;
                    if(EvStrng.contains(".")) {
                    while (EvStrng.substring(nz, nz+1).equals("0")) {
                        nz = nz-1;
                    }
                    EvStrng = EvStrng.substring(0, nz+1);}
                }
            }
        }  else
        {
            // From 1 upward, long forms are rounded: with NN above 7 the mantissa to 6 decimals
            // plus "E" and NN, otherwise the value to 7 - NN decimals.
            if((String.valueOf(res2).length()-msgn>8)||(String.valueOf(EvStrng).length()-msgn>9)) {
                if(NN>7) {EvStrng = BigDecimal.valueOf(res2).setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString();
                    int nz = EvStrng.length()-1;
                    while (EvStrng.substring(nz, nz+1).equals("0")) {
                        nz = nz-1;
                    }
                    EvStrng = EvStrng.substring(0, nz+1);
                    EvStrng = EvStrng+"E"+String.valueOf(NN);
                } else
                {EvStrng = BigDecimal.valueOf(result_dbl).setScale((int)(7-NN), BigDecimal.ROUND_HALF_UP).toPlainString();
                    int nz = EvStrng.length()-1;
                    if(EvStrng.contains(".")) {
                    while (EvStrng.substring(nz, nz+1).equals("0")) {
                        nz = nz-1;
                    }
                    EvStrng = EvStrng.substring(0, nz+1);}

                }
            }
            // A trailing "." left after dropping zeros is removed.
            if(EvStrng.substring(EvStrng.length()-1, EvStrng.length()).equals(".")) {
                EvStrng = EvStrng.substring(0, EvStrng.length()-1);
            }
        }

        // A ".0" ending is dropped, and "-0" becomes "0".
        if(EvStrng.substring(EvStrng.length()-2, EvStrng.length()).equals(".0"))
        {EvStrng = EvStrng.substring(0, EvStrng.length()-2);}
        if(EvStrng.equals("-0"))   {EvStrng = "0";}

        // A ratio of the input to the string off by more than 0.01% returns the input, the string
        // and the ratio as a/b=c.
        double test = result_dbl/Double.valueOf(EvStrng);

        if(test<0.9999||1.0001<test) {EvStrng = String.valueOf(result_dbl)+"/"+EvStrng+"="+String.valueOf(test);}

        return EvStrng;
    }

    /**
     * Position of a view among its parent's children, which must be a LinearLayout; for a row root
     * it is the row index.
     */
    private int getIndInParent(View chldView) {
        LinearLayout parent = (LinearLayout) chldView.getParent();
        int ind = parent.indexOfChild(chldView);
        return ind ;
    }



    /**
     * Grandparent of a view; for a row's buttons and fields this is the row root.
     */
    private LinearLayout findPLL2(View chldView) {
        return (LinearLayout) chldView.getParent().getParent();
    }
    /**
     * Records indices from chldView up to rootViewGroup, leaf first: a field that is child 1 of a
     * layout that is child 2 of the row gives [1, 2]. The loop stops after 1000 levels.
     */
    private void findChildIndPath(ViewGroup rootViewGroup, View chldView, List respath) {
        respath.clear();
        ViewGroup parntViewGroup = (ViewGroup) chldView.getParent();
        respath.add(parntViewGroup.indexOfChild(chldView));
        ViewGroup chldViewGroup = parntViewGroup;
        for (int c=0; parntViewGroup !=rootViewGroup&&c<1000; c++){
            parntViewGroup = (ViewGroup)chldViewGroup.getParent();
            respath.add(parntViewGroup.indexOfChild(chldViewGroup));
            chldViewGroup = parntViewGroup;
        }
    }



    /**
     * Follows a path from findChildIndPath back down: [1, 2] takes child 2 of the row, then child
     * 1 of that.
     */
    private View getChildByIndPath(ViewGroup rootViewGroup, List indpath) {
        ViewGroup chldViewGroup = rootViewGroup;
        int i;
        for (i = indpath.size()-1; i>0; i--) {
            chldViewGroup = (ViewGroup) chldViewGroup.getChildAt((Integer) indpath.get(i));
        }
        return chldViewGroup.getChildAt((Integer) indpath.get(i));
    }





    /**
     * Finds the first MyRepSpan overlapping startPos..endPos and returns true with resPos widened
     * to the union of both ranges. Overlap is strict, so a collapsed cursor counts only strictly
     * inside: for a span over 2..5, a cursor at 3 gives 2..5 while 2 or 5 give nothing. Without a
     * match resPos keeps the given range and the result is false. resTextView is only ever set to
     * null.
     */
    public boolean CorrIfSpan(EditTextSelectable cExprText, int startPos, int endPos, int[] resPos, TextView [] resTextView){
        boolean inSpan = false;
        resPos[0] = startPos;
        resPos[1] = endPos;
        resTextView[0] = null;
        SpannableStringBuilder result = new SpannableStringBuilder(cExprText.getText());
        MyRepSpan [] gSp = result.getSpans(0, result.length(), MyRepSpan.class);
        int to = gSp.length;
        for(int i = 0; i<to; i++) {
            MyRepSpan span = gSp[i];
            if (span.getClass()==MyRepSpan.class) {
                    int cSpanStart = cExprText.getText().getSpanStart(span);
                    int cSpanEnd = cExprText.getText().getSpanEnd(span);
                    if (cSpanStart < endPos && startPos < cSpanEnd) {
                        int i1 = endPos < cSpanEnd ? cSpanEnd : endPos;
                        resPos[0] = startPos > cSpanStart ? cSpanStart : startPos;
                        resPos[1] = i1;
                    return true;
                    }

            }
        }
        return inSpan;
    }






    /**
     * Foreground colour span that can also hold a TextView reference.
     */
    public static class MyForeSpan extends ForegroundColorSpan {
        public TextView exprInst;

        public MyForeSpan(int color) {
            super(color);
        }

        public MyForeSpan(int color, TextView textView) {
            super(color);
            exprInst = textView;
        }
    }






}
