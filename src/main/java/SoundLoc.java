import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class SoundLoc extends JApplet implements Runnable {
    static String version = "[Ver 1.0]";
    // applet or java applition switching
    static int appletMode = 1; // 1: applet, 0: java application
    /**
     * Dialogs from errMes use this reference as their parent component, so they are centred over
     * the applet or the application frame.
     */
    SoundLoc pf = this;
    Thread th = null;
    JPanel p1 = new JPanel();
    JPanel p10 = new JPanel();
    JLabel lab10v=new JLabel("音速 (m/s)",SwingConstants.CENTER),
           lab10m=new JLabel("マイク位置",SwingConstants.CENTER);
    /**
     * The speed of sound in m/s shown here is only displayed: the field is disabled in init, and
     * the calculations read vel, which is also 340.
     */
    JTextField tf10v =new JTextField("340");
    Object item1[]={"(-7,0), (7,0), (0,7)",
            "(-5,0), (5,0), (0,5)",
            "(-5,0), (5,0), (0,9)",
            "(-6,0), (6,0), (2,8)"};
    /**
     * The list entries are text labels in the same order as the rows of mpos1, so the selected
     * index picks the matching microphone layout.
     */
    JComboBox cb1 = new JComboBox(item1);
    JButton btnHy23=new JButton("双曲線 2-3 表示 On/Off"),
            btnDisp=new JButton("交点が２個のｴﾘｱ表示 On/Off");
    JPanel p11 = new JPanel();
    JPanel p12 = new JPanel();
    JLabel lab12[], lab12v[]=new JLabel[7];
    /**
     * Positions of microphones 1, 2 and 3 in metres; drawing, area calculation and the click
     * handler all read this array, and it starts equal to the first preset.
     */
    double mpos[][] = {{ -7.0 , 0},{ 7.0 , 0},{0 , 7} };
    double mpos1[][][] = {
            {{ -7.0 , 0},{  7.0 , 0},{0 , 7} },
            {{ -5.0 , 0},{  5.0 , 0},{0 , 5} },
            {{ -5.0 , 0},{  5.0 , 0},{0 , 9} },
            {{ -6.0 , 0},{  6.0 , 0},{2 , 8} }
    };
    /**
     * Distances in metres from the clicked source to each microphone; d[0] and d[1] both being
     * zero means no source has been set, and the target and its curves are then not drawn.
     */
    double d[] = new double[3];
    double sposx=0;
    double sposy=0;
    double vel=340;
    /**
     * Sampling rate for idx0, which holds each microphone's delay as a whole number of samples.
     */
    int Fs=8200;
    int idx0[]=new int[3];
    int w1, h1;
    /**
     * x10 and y10 are the pixel position of the world origin; dx1 and dy1 are the margins around
     * the plot; nx1 and ny1 are the plot's width and height in metres.
     */
    int x10=0, y10;
    int dx1, dy1;
    /**
     * Panel size at the last calcArea run; zero forces the next call to recompute.
     */
    int w10=0, h10=0;
    int nx1, ny1;
    /**
     * dFlag and hy23Flag are 0/1 toggles for the area shading and the mic 2-3 hyperbola.
     */
    int dFlag = 0;
    int pa[];
    int hy23Flag = 0;
    DecimalFormat df3=new DecimalFormat("0.000");
    DecimalFormat df6=new DecimalFormat("0.000000");
    Border border1, border2;

    /*********************************************************************
    Java Application launch option
     *********************************************************************/
    public static void main(String args[]) {
        // Must be set before the frame builds the panel, so the code knows it is not hosted as an
        // applet.
        appletMode = 0;
        JFrame frame = new JFrame("SoundLoc: ２双曲線の交点から音源位置同定 " + version);
        // This constructor calls init itself, because no applet host will call it here.
        frame.getContentPane().add(new SoundLoc("Win"));
        frame.setSize(600,550);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /*********************************************************************
    constructor for the application: application activation
     *********************************************************************/
    public SoundLoc() { }

    /**
     * The argument is ignored; it only tells this constructor apart from the no-argument one used
     * by an applet host, which calls init itself.
     */
    public SoundLoc(String x) {
        init();
    }

    /*********************************************************************
    Initialization
     *********************************************************************/
    @Override
    public void init() {
        if (appletMode == 1) {
        }
        // contentPane setting
        Container contentPane = getContentPane();
        // A 1x1 grid makes the single main panel fill the whole content pane.
        contentPane.setLayout( new GridLayout(1,1) );
        //**** Frames and Color
        border1 = BorderFactory.createLineBorder(Color.GREEN,1);
        border2 = BorderFactory.createLineBorder(Color.ORANGE,2);
        //**** 1 Main panel p1
        p1.setLayout( new BorderLayout() );
        //**** 10
        p10.setLayout( new GridLayout(2,3) );
        p10.add(lab10v);
        setBF1(lab10v);
        p10.add(lab10m);
        setBF1(lab10m);
        p10.add(btnHy23);
        p10.add(tf10v);
        tf10v.setEnabled(false);
        p10.add(cb1);
        p10.add(btnDisp);
        p1.add(p10,BorderLayout.NORTH);
        //**** 11
        p11 = new JPanel() {
            public void paint(Graphics g) {
                super.paint(g);
                // correct the window size
                w1 = getWidth();
                h1 = getHeight();
                paint1(g);
            }
        };
        p1.add(p11);
        //**** 12
        p12.setLayout( new GridLayout(2,7) );
        // The value labels added after the titles fill the second row of the 2x7 grid, so each
        // value sits under its title; lab12v must have the same length as lab12.
        lab12 = new JLabel[] {
            new JLabel("位置 X", SwingConstants.CENTER),
            new JLabel("位置 Y", SwingConstants.CENTER),
            new JLabel("距離 1", SwingConstants.CENTER),
            new JLabel("距離 2", SwingConstants.CENTER),
            new JLabel("距離 3", SwingConstants.CENTER),
            new JLabel("時間差1-2", SwingConstants.CENTER),
            new JLabel("時間差1-3", SwingConstants.CENTER)
        };
        for (int i=0; i<lab12.length; i++) {
            p12.add(lab12[i]);
            setBF1(lab12[i]);
        }
        for (int i=0; i<lab12.length; i++) {
            lab12v[i]=new JLabel("", SwingConstants.RIGHT);
            p12.add(lab12v[i]);
            setBF1(lab12v[i]);
        }
        p1.add(p12, BorderLayout.SOUTH);
        //**** p1
        p1.setBorder(border2);
        contentPane.add( p1 );
        //**** Event listners
        // action buttons
        ActionListener bl1 = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                Object s1=ev.getSource();
                // Turning shading on computes the area map at once; turning it off clears w10 so
                // that the next time it is turned on, the map is rebuilt even if the size has not
                // changed.
                if (s1==btnDisp) {
                    if (dFlag==0) {
                        calcArea();
                    } else {
                        w10=0;
                    }
                    dFlag=1-dFlag;
                } else if (s1==btnHy23) {
                    hy23Flag=1-hy23Flag;
                }
                repaint();
            } //event
        };
        btnDisp.addActionListener(bl1);
        btnHy23.addActionListener(bl1);
        // Item listener
        ItemListener il1 = new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                // A combo box change fires DESELECTED for the old item and SELECTED for the new
                // one; returning on the first keeps the update from running twice.
                if (ev.getStateChange()==ItemEvent.DESELECTED) return;
                if (ev.getSource() == cb1) {
                    int k=cb1.getSelectedIndex();
                    // Coordinates are copied into mpos one at a time, so mpos never shares a row
                    // array with a preset.
                    for (int i=0; i<3; i++) {
                        mpos[i][0] = mpos1[k][i][0];
                        mpos[i][1] = mpos1[k][i][1];
                    }
                    // The new layout makes the cached area map and the old source's curves stale:
                    // w10 = 0 forces recomputation, and clearing d[0] and d[1] hides the target
                    // until the next click.
                    w10=0;
                    d[0]=d[1]=0.0;
                }
                repaint();
            }
        };
        cb1.addItemListener(il1);
        // Mouse event listener
        p11.addMouseListener( new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                Toolkit.getDefaultToolkit().beep();
                setSound(ev);
            }
        });
        //**** initial values
        repaint();
    }

    /*********************************************************************
    Calculate the values for the areas representing 1 or 2 / 0 intersection
     *********************************************************************/
    public void calcArea() {
        // The map depends only on panel size and microphone layout; a layout change resets w10, so
        // equal sizes mean pa is still current.
        if (w1==w10 && h1==h10) return;
        w10=w1; h10=h1;
        double th1, th2;
        double pi = Math.PI;
        double r23, r35;
        // One int per pixel, indexed x + w1*y; cells outside the plot margins stay 0 and are never
        // shaded.
        pa = new int[w1*h1];
        // dd and dd1 are half the spacing of mics 1-2 and mics 1-3. With the default layout, dd =
        // 14/2 = 7 and dd1 = sqrt(49+49)/2 ≈ 4.95.
        double dd = Math.sqrt((mpos[0][0]-mpos[1][0])*(mpos[0][0]-mpos[1][0])
                + (mpos[0][1]-mpos[1][1])*(mpos[0][1]-mpos[1][1])) / 2.0;
        double dd1 = Math.sqrt((mpos[0][0]-mpos[2][0])*(mpos[0][0]-mpos[2][0])
                + (mpos[0][1]-mpos[2][1])*(mpos[0][1]-mpos[2][1])) / 2.0;
        // Curve 1/2 axis angle
        double alpha1 = Math.atan2(mpos[1][1]-mpos[0][1], mpos[1][0]-mpos[0][0]);
        // Curve 1/3 axis angle
        double alpha2 = Math.atan2(mpos[2][1]-mpos[0][1], mpos[2][0]-mpos[0][0]);
        for (int x=dx1; x<w1-dx1; x++) {
            // Maps the pixel column to metres so that the plot width spans nx1 metres starting at
            // -10; with w1 = 600, dx1 = 30 and x = 300, x1 = -10 + 270*20/540 = 0.
            double x1=-nx1/2 + (double)(x-dx1)*nx1/(w1-2*dx1);
            for (int y=dy1; y<h1-dy1; y++) {
                double y1 = -(double)(y-y10)*ny1/(h1-2*dy1);
                double dd2 = (x1-mpos[0][0])*(x1-mpos[0][0]) + (y1-mpos[0][1])*(y1-mpos[0][1]);
                double dd3 = (x1-mpos[1][0])*(x1-mpos[1][0]) + (y1-mpos[1][1])*(y1-mpos[1][1]);
                double dd4 = (x1-mpos[2][0])*(x1-mpos[2][0]) + (y1-mpos[2][1])*(y1-mpos[2][1]);
                // Half the difference in distance to mics 1 and 2; by the triangle inequality its
                // size never exceeds dd, so the square root below stays real apart from rounding.
                r23 = (Math.sqrt(dd2) - Math.sqrt(dd3)) / 2.0;
                // th1 is the angle whose cosine is r23/dd, measured from the mic 1-2 axis; th2
                // does the same for the mic 1-3 pair. Adding the axis angles alpha1 and alpha2
                // lets the two curves' directions be compared in one frame.
                th1 = Math.atan2( Math.sqrt(dd*dd - r23*r23), r23 ); // Curve 1/2 angle
                r35 = (Math.sqrt(dd2) - Math.sqrt(dd4)) / 2.0;
                th2 = Math.atan2( Math.sqrt(dd1*dd1 - r35*r35), r35 ); // Curve 1/3 angle
                // The branch is chosen by which microphones are nearer than mic 1, using the
                // squared distances dd2, dd3 and dd4. Each branch uses its own angle test to mark
                // the pixel with a code from 1 to 4, and paint1Area shades any nonzero code.
                if (dd2 > dd3 && dd2 > dd4) { // P1-P0 axial range
                    if (alpha1+th1 > alpha2+th2) pa[x+w1*y]=1;
                    if (alpha1-th1 > alpha2-th2) pa[x+w1*y]=1;
                } else if (dd2 <= dd3 && dd2 > dd4) { // p2 index
                    if ( (alpha1 + th1) > (alpha2+th2) ) { pa[x+w1*y]=2; }
                } else if (dd2 <= dd3 && dd2 <= dd4) { // p1 index
                    if ( (alpha1 + (2.0*pi - th1)) < (alpha2 + th2) ) { pa[x+w1*y]=3; }
                } else { // p3 index
                    if ( (alpha1 - th1) > (alpha2 - th2) ) { pa[x+w1*y]=4; }
                }
            }
        }
    }

    /*********************************************************************
    Error message
     *********************************************************************/
    public void errMes(String err) {
        JOptionPane.showMessageDialog( pf, err, "error",
            JOptionPane.ERROR_MESSAGE);
    }

    ////////////////////////////////////////////////////////////////////
    // Area 1 graphics
    ////////////////////////////////////////////////////////////////////
    public void paint1(Graphics g1) {
        int x, y;
        int xx=0, yy=0;
        int rm=3; // mark diameter
        //**** calculate the parameters of graphics
        nx1=20; ny1=15;
        // The margins are 1/20 of the panel on each side. The origin is centred horizontally and
        // lies two thirds of the way down the plot, so the view spans x from -10 to 10 m and y
        // from -5 to 10 m.
        dx1 = w1/20; dy1 = h1/20;
        x10 = w1/2; y10 = dy1+ (h1-2*dy1)*2/3;
        //**** Background color
        if (dFlag==1) {
            // The shading is painted before the grid and curves, so they draw on top of it.
            paint1Area(g1);
        }
        //**** Display grid
        g1.setColor( new Color(0x00CCCCCC) );
        g1.drawString( "grid幅：1 m", w1*2/3, h1-1 );
        // One line per metre: 21 vertical lines across the 20 m width, then 16 horizontal lines
        // from y = -5 to y = 10.
        for (int i=-10; i<=10; i++) {
            x = x10+(w1-2*dx1)*i/nx1;
            g1.drawLine(x, dy1, x, h1-dy1);
        }
        for (int i=-5; i<=10; i++) {
            y = y10-(h1-2*dy1)*i/ny1;
            g1.drawLine(dx1, y, w1-dx1, y);
        }
        //**** display hyperbolic curve 1-2
        g1.setColor(Color.GREEN);
        // Only mic 2's x is used as the focal half-distance. paint1Curve assumes mics 1 and 2 sit
        // at (-a2, 0) and (a2, 0), which holds for all four presets.
        double dd = mpos[1][0]; // p2 position
        // Draws a family of 18 reference curves with half-differences of ±0.1 to ±0.9 times a2;
        // for a2 = 7 these step by 0.7 up to ±6.3. i = 0 is skipped because it would give x = 0
        // all along, a line on the Y axis.
        for (int i=-9; i<10; i++) { // [-1, 1), hype
            if (i==0) continue;
            paint1Curve(g1, dd, dd*i/10.0);
        }
        //**** X, Y axis
        g1.setColor(Color.black);
        g1.drawLine(dx1, y10, w1-dx1, y10);
        g1.drawLine(x10, dy1, x10, h1-dy1);
        // Axis titles
        g1.drawString( "X", w1-dx1+2, y10 );
        g1.drawString( "Y", x10-10, dy1 );
        for (int i=-10; i<=10; i+=5) {
            x = x10+(w1-2*dx1)*i/nx1;
            g1.drawLine(x,y10,x,y10+5);
        }
        for (int i=-5; i<=10; i+=5) {
            y = y10-(h1-2*dy1)*i/ny1;
            g1.drawLine(x10,y,x10-5, y);
        }
        //**** target, mics
        g1.setColor(Color.red);
        // mics
        for (int i=0; i<3; i++) {
            // World-to-pixel transform shared by all drawing: metres are scaled by the plot size
            // over nx1 or ny1, and y is negated because pixel rows grow downward.
            x = x10+ (int)((w1-2*dx1)*mpos[i][0]/nx1); // mics
            y = y10- (int)((h1-2*dy1)*mpos[i][1]/ny1);
            g1.fillOval(x-rm, y-rm, 2*rm, 2*rm);
            g1.drawString(""+(i+1), x+2*rm, y+2*rm);
        }
        // Target, hyperbolic curves
        if (this.d[0]>0.0 || this.d[1]>0.0) {
            g1.setColor(Color.BLUE);
            g1.drawRect(x10+ (int)((w1-2*dx1)*sposx/nx1)-rm,
                y10- (int)((h1-2*dy1)*sposy/ny1)-rm,
                2*rm, 2*rm);
            // distance difference hyper-curve 1-2
            paint1Curve(g1, dd, (this.d[0]-this.d[1])/2.0);
            g1.setColor(Color.MAGENTA);
            paint1Curve2(g1, (this.d[0]-this.d[2])/2.0); // 1/3 hyper curve
            if (hy23Flag==1) {
                g1.setColor(Color.ORANGE);
                paint1Curve3(g1, (this.d[1]-this.d[2])/2.0); // 2/3 hyper curve
            }
        }
    }

    /*********************************************************************
    Calculate and paint Areas representing intersections
     (0/1/2 intersections)
     *********************************************************************/
    public void paint1Area(Graphics g) {
        Color[] col = {Color.RED, Color.GRAY, Color.ORANGE, Color.CYAN};
        // Calculate areas
        calcArea(); // pa[]
        // color display
        for (int i=0; i<w1; i++) {
            for (int j=0; j<h1; j++) {
                if (pa[i+w1*j] > 0) {
                    g.setColor( new Color( 0x00FFCCCC ) ) ;
                    g.drawRect(i, j, 1, 1);
                }
            }
        }
    }

    /*********************************************************************
    Display hyperbolic curve with constant distance difference
     *********************************************************************/
    public void paint1Curve(Graphics g, double a2, double b2) { // p1 & p2
        int xx=0, yy=0;
        double x2;
        int x, y;
        // b1 is the minor semi-axis from focus a2 and vertex b2, which gives x²/b2² - y²/b1² = 1.
        // abs keeps the root defined when rounding makes |b2| slightly larger than a2.
        double b1 = Math.sqrt( Math.abs(a2*a2-b2*b2));
        // The curve's y parameter spans -5 to 12 m in 0.1 m steps. Nothing is drawn for the first
        // point, because there is no previous point to join.
        for (double i=-5; i<12; i+=0.1) {
            x2 = b2* Math.sqrt( 1+ i*i/b1/b1);
            x = x10+ (int)((w1-2*dx1)*x2/nx1);
            y = y10- (int)((h1-2*dy1)*i/ny1);
            if (i>-5.0) g.drawLine(xx, yy, x, y);
            xx=x; yy=y;
        }
    }

    /*********************************************************************
    Display Hyperbolic curve p1-p3
     *********************************************************************/
    public void paint1Curve2(Graphics g, double b2) { // p1 -p3
        int xx=0, yy=0;
        double x2;
        int x, y;
        // Half the mic 1-3 spacing; the curve is first built along a horizontal axis around the
        // origin.
        double a2 = Math.sqrt( (mpos[0][0]-mpos[2][0])*(mpos[0][0]-mpos[2][0]) +
            (mpos[0][1]-mpos[2][1])*(mpos[0][1]-mpos[2][1]) ) /2.0;
        double b1 = Math.sqrt( Math.abs(a2*a2-b2*b2));
        // Rotating by the mic 1-3 axis angle and moving to their midpoint places the curve. With
        // the default layout, alpha = atan2(7, 7) = 45° and the centre is (-3.5, 3.5).
        double alpha = Math.atan2( mpos[2][1]-mpos[0][1], mpos[2][0]-mpos[0][0] );
        double xc = (mpos[0][0] + mpos[2][0]) /2.0;
        double yc = (mpos[0][1] + mpos[2][1]) /2.0;
        for (double i=-20; i<=20; i+=0.1) {
            x2 = b2* Math.sqrt( 1+ i*i/b1/b1); // before space transform
            // moving/rotating
            double xx2 = x2*Math.cos(alpha) - i*Math.sin(alpha) + xc; // rotate, move
            double yy2 = x2*Math.sin(alpha) + i*Math.cos(alpha) + yc;
            x = x10+ (int)((w1-2*dx1)*xx2/nx1);
            y = y10- (int)((h1-2*dy1)*yy2/ny1);
            if (i>-20.0) g.drawLine(xx, yy, x, y);
            xx=x; yy=y;
        }
    }

    /*********************************************************************
    Display Hyperbolic curve p2-p3
     *********************************************************************/
    public void paint1Curve3(Graphics g, double b2) { // p2 -p3
        int xx=0, yy=0;
        double x2;
        int x, y;
        double a2 = Math.sqrt( (mpos[1][0]-mpos[2][0])*(mpos[1][0]-mpos[2][0]) +
           (mpos[1][1]-mpos[2][1])*(mpos[1][1]-mpos[2][1]) ) /2.0;
        double b1 = Math.sqrt( Math.abs(a2*a2-b2*b2));
        // Same construction as paint1Curve2, but about the mic 2-3 axis and midpoint, with the
        // half-difference (d[1]-d[2])/2.
        double alpha = Math.atan2( mpos[2][1]-mpos[1][1], mpos[2][0]-mpos[1][0] );
        double xc = (mpos[1][0] + mpos[2][0]) /2.0;
        double yc = (mpos[1][1] + mpos[2][1]) /2.0;
        for (double i=-20; i<=20; i+=0.1) {
            x2 = b2* Math.sqrt( 1+ i*i/b1/b1); // before space transform
            // moving/rotating
            double xx2 = x2*Math.cos(alpha) - i*Math.sin(alpha) + xc; // rotate, move
            double yy2 = x2*Math.sin(alpha) + i*Math.cos(alpha) + yc;
            x = x10+ (int)((w1-2*dx1)*xx2/nx1);
            y = y10- (int)((h1-2*dy1)*yy2/ny1);
            if (i>-20.0) g.drawLine(xx, yy, x, y);
            xx=x; yy=y;
        }
    }

    @Override
    public void run() {
    }

    public void setEnable(boolean f) {
        btnDisp.setEnabled(f);
    }

    /*********************************************************************
    Set Sound Position
     *********************************************************************/
    public void setSound(MouseEvent ev) {
        int x =ev.getX(), y=ev.getY();
        // The inverse of the drawing transform in paint1. With w1 = 600 and a click at x = 357:
        // (357-300)*20/540 ≈ 2.111 m.
        sposx = (double)(x-x10)*20/(w1-2*dx1);
        sposy = -(double)(y-y10)*15/(h1-2*dy1);
        //distance
        for (int i=0; i<3; i++) {
            d[i] = Math.sqrt( (sposx-mpos[i][0])*(sposx-mpos[i][0]) + (sposy-mpos[i][1])*(sposy-mpos[i][1]) );
            // Delay in samples, truncated; for example, 10 m gives 8200*10/340 = 241.
            idx0[i]= (int)(Fs*d[i]/vel);
        }
        lab12v[0].setText( df3.format(sposx) );
        lab12v[1].setText( df3.format(sposy) );
        lab12v[2].setText( df3.format(d[0]) );
        lab12v[3].setText( df3.format(d[1]) );
        lab12v[4].setText( df3.format(d[2]) );
        // Arrival-time differences in seconds; a 3.4 m path difference at 340 m/s shows as
        // 0.010000.
        lab12v[5].setText( df6.format((d[0]-d[1])/vel) );
        lab12v[6].setText( df6.format((d[0]-d[2])/vel) );
        repaint();
    }

    /**
     * Gives every information label the same green frame and blue text.
     */
    public void setBF1(JLabel lab) {
        lab.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
        lab.setForeground(Color.BLUE);
    }

} // class SoundLoc
