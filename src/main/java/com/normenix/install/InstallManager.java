/*
 * Runs a Swing setup wizard of eight steps, numbered 0 to 7, that gathers character set, database,
 * driver, admin, mail and engine settings and passes them to the InstallCharset, InstallDB,
 * InstallMail and InstallSE objects. All labels and step texts come from two UTF-8 property
 * bundles read once at start-up. The current step lives in stepIndex, which the button listener
 * and the package-level static accessors read and change. A Next press copies the shown screen's
 * widget values into the config objects (applyStep), persists what that step owns (saveStep), then
 * moves on and rebuilds the window through highlightStep, showStep and updateButtons. If applying
 * or saving throws, the step does not change and an error dialog appears.
 */
package com.normenix.install;

import com.normenix.util.PropertyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Wizard window with a fixed size; the left column lists every step title and the centre panel is
 * rebuilt for the current step.
 */
public class InstallManager extends JFrame
{

    /**
     * Shared inner margin given to every text area made by createTextArea.
     */
    private static final Insets textMargin = new Insets(10,10,10,10);

    private JComboBox dbCombo;
    private JComboBox engineCombo;
    /**
     * Rebuilt by dbFieldsPanel on each visit to step 2. It holds 3 entries for Access or PointBase
     * and 5 otherwise, and applyStep(2) reads it by those same positions.
     */
    private JTextField[] dbFields;
    /**
     * Rebuilt by mailPanel: host, user, password, return address, in that order; applyStep(5)
     * relies on this order.
     */
    private JTextField[] mailFields;
    /**
     * Rebuilt by adminPanel: fixed user name, password, email; applyStep(4) reads only entries 1
     * and 2.
     */
    private JTextField[] adminFields;
    /**
     * Created by driverPanel, so it exists only after step 3 has been shown; applyStep(3) and the
     * browse listener write and read it.
     */
    private JTextField driverPathField;
    private JLabel titleLabel;
    private JLabel[] stepLabels;
    /**
     * Kept so updateButtons can switch the Next button's text between this and finishLabel.
     */
    private String nextLabel;
    private String finishLabel;
    private JButton cancelButton;
    private JButton backButton;
    private JButton nextButton;
    private String browseText;
    private String driverTitle;
    private String dbTitle;
    private String errorTitle;
    private String descriptionText;
    private String completeTitle;
    private String usernameLabel;
    private String passwordLabel;
    private String adminEmailLabel;
    private String driverLabel;
    private String databaseLabel;
    private String hostLabel;
    private String portLabel;
    private String mailHostLabel;
    private String mailUserLabel;
    private String mailPasswordLabel;
    private String mailReturnLabel;
    private String introText;
    private JCheckBox unicodeCheckBox;

    /**
     * Centre area that showStep empties and refills; it is created here so it exists before
     * buildLayout's first showStep(0) call.
     */
    private JPanel contentPanel = new JPanel(new BorderLayout());
    private JCheckBox createTableCheckBox;
    private InstallCharset charsetConfig;
    private InstallDB dbConfig;
    private InstallMail mailConfig;
    private InstallSE engineConfig;

    // screens structure
    private int stepIndex; // current step
    private String windowTitle;
    private String[] stepTitles; // steps titles
    private String accessDescription;
    private String pointBaseDescription;
    private String deployedText;
    private String notDeployedText;
    private String finalNote;
    private String[] stepDescriptions; // steps descriptions
    /**
     * Index of the summary step; it matches the 8 entries loaded into stepTitles, so the steps are
     * 0 through 7.
     */
    private final int finalStep = 7;

    
    Container contentPane;

    /**
     * Closing the window ends the program the same way the Cancel button does.
     */
    private WindowListener windowCloser = new ExitOnCloseAdapter(this);

    /**
     * The config objects must exist before loadSettings, because the Unicode check box is created
     * there from charsetConfig.isUnicode().
     */
    public InstallManager()
    {
        // Any failure while building the config objects or reading the bundles shows an error
        // dialog and ends the program with status -1.
        try
        {
            charsetConfig = new InstallCharset();
            dbConfig = new InstallDB();
            engineConfig = new InstallSE();
            mailConfig = new InstallMail();
            loadSettings();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(contentPane, e.getMessage(), errorTitle, JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        setTitle(windowTitle);

        // The combo boxes list the same arrays that applyStep indexes by the selected position, so
        // a selected index maps straight to a list entry.
        dbCombo = new JComboBox(dbConfig.getList());
        engineCombo = new JComboBox(engineConfig.getList());

        Image logoImage = new ImageIcon(ClassLoader.getSystemResource("install/logo.png")).getImage();
        setIconImage(logoImage);

        setBackground(Color.lightGray);

        setSize(640, 540);
        setResizable(false);
        setLocation(200, 100);

        titleLabel = new JLabel();
        // Needs stepTitles, so it must come after loadSettings; one label per step, 8 in all.
        stepLabels = new JLabel[stepTitles.length];
        for (int i=0; i<stepLabels.length; i++)
            stepLabels[i] = new JLabel(stepTitles[i]);

        buildLayout();
    }

    /**
     * Fills every text field from install/labels and install/steps and creates the three
     * navigation buttons. A key missing from a bundle leaves its field null instead of throwing.
     */
    private void loadSettings()
            throws Exception
    {
        Properties propertiesEn = PropertyLoader.getProperties("install/labels", "UTF-8");
        nextLabel = propertiesEn.getProperty("next");
        finishLabel = propertiesEn.getProperty("finish");
        nextButton = new JButton(nextLabel);
        cancelButton = new JButton(propertiesEn.getProperty("cancel"));
        backButton = new JButton(propertiesEn.getProperty("back"));
        browseText = propertiesEn.getProperty("browse");
        driverTitle = propertiesEn.getProperty("driver.title");
        dbTitle = propertiesEn.getProperty("list.title");
        errorTitle = propertiesEn.getProperty("error.title");
        descriptionText = propertiesEn.getProperty("error.text");
        completeTitle = propertiesEn.getProperty("complete.title");
        usernameLabel = propertiesEn.getProperty("username");
        passwordLabel = propertiesEn.getProperty("password");
        adminEmailLabel = propertiesEn.getProperty("admin.email");
        driverLabel = propertiesEn.getProperty("driver");
        databaseLabel = propertiesEn.getProperty("database");
        hostLabel = propertiesEn.getProperty("host");
        portLabel = propertiesEn.getProperty("port");

        mailHostLabel = propertiesEn.getProperty("mail.host");
        mailUserLabel = propertiesEn.getProperty("mail.username");
        mailPasswordLabel = propertiesEn.getProperty("mail.password");
        mailReturnLabel = propertiesEn.getProperty("mail.return");

        // The intro text gets one trailing space before it is shown in introPanel.
        introText = (new StringBuffer()).append(propertiesEn.getProperty("intro")).append(" ").toString();
        unicodeCheckBox = new JCheckBox("Unicode (UTF-8)",charsetConfig.isUnicode());
        createTableCheckBox = new JCheckBox(propertiesEn.getProperty("create.tables")); 

        // One title and one description are read per step from keys title.0 to title.7 and text.0
        // to text.7.
        int size = 8;
        stepTitles = new String[size];
        stepDescriptions = new String[size];
        Properties propertiesN = PropertyLoader.getProperties("install/steps", "UTF-8");
        for (int i = 0; i < size; i++)
        {
            stepTitles[i] = propertiesN.getProperty("title." + i);
            stepDescriptions[i] = propertiesN.getProperty("text." + i);
        }
        windowTitle = propertiesN.getProperty("window.title");
        accessDescription = propertiesN.getProperty("access.text");
        pointBaseDescription = propertiesN.getProperty("pointbase.text");
        deployedText = propertiesN.getProperty("deployed");
        notDeployedText = propertiesN.getProperty("not.deployed");
        finalNote = propertiesN.getProperty("final.note");
    }

    /**
     * Assembles the frame: title at top, step list on the left, step content in the centre and
     * buttons at the bottom. It also shows step 0 and wires the listeners, so the window opens on
     * the first screen.
     */
    private void buildLayout()
    {
        contentPane = getContentPane();
        JPanel topPanel = new JPanel(new BorderLayout());
        titleLabel.setFont(new Font(null, Font.BOLD, 16));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 12));
        topPanel.add(titleLabel, "East");
        // Called before the panels are attached; it only fills titleLabel and contentPanel, which
        // already exist.
        showStep(0);

        JPanel leftPanel = new JPanel();
        // Null layout, so each step label is placed by hand, 20 pixels apart; for example label 7
        // sits at y = 20 + 20 * 7 = 160.
        leftPanel.setLayout(null);
        leftPanel.setPreferredSize(new Dimension(165, 0));
        for (int i=0; i<stepLabels.length; i++)
        {
            leftPanel.add(stepLabels[i]);
            stepLabels[i].setBounds(15, 20 + 20 * i, 150, 20);
        }
        leftPanel.setBorder(BorderFactory.createEtchedBorder());
        highlightStep(0);

        JPanel buttonPanel = new JPanel(new BorderLayout());

        JPanel cbp = new JPanel();
        JPanel wnp = new JPanel();
        cbp.add(cancelButton);
        wnp.add(backButton);
        wnp.add(nextButton);
        buttonPanel.add(cbp, "West");
        buttonPanel.add(wnp, "East");
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 135, 5, 8));

        updateButtons(0);

        contentPane.add(buttonPanel, "South");
        contentPane.add(leftPanel, "West");
        contentPane.add(contentPanel, "Center");      
        contentPane.add(topPanel, "North");
        JPanel bottomPanel = new JPanel();
        contentPane.add(bottomPanel, "East");

        topPanel.setBackground(Color.lightGray);
        leftPanel.setBackground(Color.lightGray);
        bottomPanel.setBackground(Color.lightGray);

        // One listener serves all three buttons and tells them apart by the event source.
        com.normenix.install.WizardButtonListener bl = new com.normenix.install.WizardButtonListener(this, null);
        cancelButton.addActionListener(bl);
        backButton.addActionListener(bl);
        nextButton.addActionListener(bl);

        addWindowListener(windowCloser);
    }

    /**
     * Disposes the frame and then ends the JVM with status 0; Cancel, Finish and window closing
     * all use it.
     */
    private void exitApp()
    {
        dispose();
        System.exit(0);
    }

    /**
     * Copies the current screen's widget values into the config objects without saving them. Each
     * branch reads fields that exist only once that step's screen has been built by showStep, so
     * it must be called for the step currently shown.
     */
    private void applyStep(int stepN)
    {

        if (stepN == 0)
        {
            charsetConfig.setUnicode(unicodeCheckBox.isSelected());
        }

        else if (stepN == 1)
        {
            // The selected combo position indexes the same list that filled the combo, and the
            // entry's name picks the database system.
            String name = dbConfig.getList()[dbCombo.getSelectedIndex()].name;
            dbConfig.setSystem(name);
        }
        else if (stepN == 2)
        {
            // The branch must match the one dbFieldsPanel took, since the number and order of
            // fields differ: 5 fields are host, port, database, user, password, and 3 fields are
            // database, user, password.
            if (!dbConfig.isAccess() && !dbConfig.isPointBase())
            {
                String host = dbFields[0].getText().trim();
                String port = dbFields[1].getText().trim();
                String name = dbFields[2].getText().trim();
                String user = dbFields[3].getText().trim();
                String password = dbFields[4].getText().trim();
                dbConfig.setHost(host);
                dbConfig.setPort(port);
                dbConfig.setDatabase(name);
                dbConfig.setUsername(user);
                dbConfig.setPassword(password);
            }
            else
            {
                String name = dbFields[0].getText().trim();
                String user = dbFields[1].getText().trim();
                String password = dbFields[2].getText().trim();
                dbConfig.setDatabase(name);
                dbConfig.setUsername(user);
                dbConfig.setPassword(password);
            }
        }
        else if (stepN == 3)
        {
            String path = driverPathField.getText().trim();
            dbConfig.setDriverPath(path);
        }
        else if (stepN == 4)
        {
            // Entry 0 is the fixed, read-only name "admin", so only the password and email are
            // stored.
            String pwd = adminFields[1].getText().trim();
            dbConfig.setAdminPassword(pwd);
            String email = adminFields[2].getText();
            dbConfig.setAdminEmail(email);
        }
        else if (stepN == 5)
        {
            String host, user, pwd, ret;
            host = mailFields[0].getText().trim();
            user = mailFields[1].getText().trim();
            pwd = mailFields[2].getText().trim();
            ret = mailFields[3].getText().trim();
            mailConfig.setHost(host);
            mailConfig.setUsername(user);
            mailConfig.setPassword(pwd);
            mailConfig.setReturn(ret);
        }
        else if (stepN == 6)
        {
            String name = engineConfig.getList()[engineCombo.getSelectedIndex()].name;
            engineConfig.setEngine(name);
        }
    }

    /**
     * Persists what a step owns once applyStep has filled the config objects. Steps 1, 2 and 5
     * save nothing here; their values are written by later steps, for example the database
     * settings from steps 1 to 4 by dbConfig.save() at step 4. Exceptions go to the listener,
     * which shows them and keeps the step.
     */
    private void saveStep(int stepN)
            throws Exception
    {

        if (stepN == 0)
            charsetConfig.save();
        else if (stepN == 3)
            dbConfig.setDriverJar();
        else if (stepN == 4)
        {
            // Saves the database settings first, so any table creation uses the values just
            // written.
            dbConfig.save();
            if (createTableCheckBox.isSelected())
                dbConfig.createTable();
        }
        else if (stepN == 6)
        {
            // Mail settings gathered at step 5 are saved only at step 6, together with copying the
            // driver.
            mailConfig.save();
            dbConfig.copyDriver();
        }
    }

    /**
     * Back is disabled on the first step and on step 5, so once step 4 has saved the database and
     * possibly created tables, the user cannot return to it. On the final step Next becomes Finish
     * and Cancel is disabled.
     */
    private void updateButtons(int stepN)
    {
        if (stepN == 0 || stepN == 5)
            backButton.setEnabled(false);
        else backButton.setEnabled(true);

        if (stepN == finalStep)
        {
            nextButton.setText(finishLabel);
            cancelButton.setEnabled(false);
        }
        else
        {
            nextButton.setText(nextLabel);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Colours every step up to and including stepN blue and the rest white; for stepN = 2, labels
     * 0 to 2 turn blue and 3 to 7 turn white.
     */
    private void highlightStep(int stepN)
    {
        for (int i=0, n=stepN+1; i<n; i++)
            stepLabels[i].setForeground(Color.blue);
        for (int i=stepN+1, n=stepLabels.length; i<n; i++)
            stepLabels[i].setForeground(Color.white);
    }

    /**
     * Rebuilds the centre panel for stepN. With Init.flag false, steps 0 to 6 each get their
     * description above a step panel and return early, and step 7 gets the summary. With Init.flag
     * true, the per-step screens are skipped and the summary is shown at step 1.
     */
    private void showStep(int stepN)
    {
        boolean diller = Init.flag;
        titleLabel.setText(stepTitles[stepN]);
        String descript = stepDescriptions[stepN];
        // Clears the previous screen so only the current step's widgets are shown.
        contentPanel.removeAll();
        if (!diller && stepN == 0)
        {
            JPanel panel = new JPanel();
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(introPanel());
            panel.setBackground(Color.white);
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 1)
        {
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(dbPanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 2)
        {
            // Access and PointBase use their own description text instead of the generic step 2
            // text.
            if (dbConfig.isAccess())
                descript = accessDescription;
            else if (dbConfig.isPointBase())
                descript = pointBaseDescription;
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(dbFieldsPanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 3)
        {
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(driverPanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 4)
        {
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(adminPanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 5)
        {
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(mailPanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        if (!diller && stepN == 6)
        {
            JPanel panel = new JPanel(new GridLayout(2, 1));
            JTextArea area = createTextArea(descript);
            panel.add(area);
            panel.add(enginePanel());
            contentPanel.add(panel, "Center");
            if (!diller) return;
        }
        // Summary screen: engineConfig.getText() is shown in a scroll pane under the completion
        // title, below a message built from the step text.
        if (stepN == (diller ? 1 : finalStep))
        {
            String config = engineConfig.getText();
            JPanel textPanel = new JPanel(new BorderLayout());
            JTextArea area = createTextArea(config);
            JScrollPane scrollPane = new JScrollPane(area);
            textPanel.add(scrollPane, "Center");
            textPanel.setBorder(BorderFactory.createTitledBorder(completeTitle));
            textPanel.setBackground(Color.white);

            JPanel panel = new JPanel(new GridLayout(2, 1));
            // Message layout is the description, three line breaks, the deployed or not-deployed
            // text, three spaces, then the final note.
            StringBuffer infoBuf = new StringBuffer(descript).append('\n').append('\n').append('\n');
            if (!diller && engineConfig.isDeployed())
                infoBuf.append(deployedText);
            else
                infoBuf.append(notDeployedText);
            infoBuf.append(' ').append(' ').append(' ').append(finalNote);

            JTextArea messageArea = createTextArea(infoBuf.toString());
            panel.add(messageArea);

            panel.add(textPanel);

            contentPanel.add(panel, "Center");
        }
    }

    /**
     * Builds a read-only, word-wrapped text area. Caret position 0 keeps a scrolled area at its
     * top, and the fixed bounds apply only inside panels with a null layout, since a layout
     * manager resets them.
     */
    private JTextArea createTextArea(String text)
    {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setMargin(textMargin);
        area.setEditable(false);
        area.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        area.setCaretPosition(0);
        area.setBounds(5, 5, 465, 200);
        return area;
    }

    private JPanel dbPanel()
    {
        JPanel panel = new JPanel();
        panel.add(dbCombo);
        panel.setBorder(BorderFactory.createTitledBorder(dbTitle));
        // Preselects the stored database choice, so returning to step 1 shows the earlier
        // selection.
        dbCombo.setSelectedIndex(dbConfig.selectedIndex());
        dbCombo.setBackground(Color.white);
        panel.setBackground(Color.white);
        return panel;
    }

    private JPanel enginePanel()
    {
        JPanel panel = new JPanel();
        panel.add(engineCombo);
        panel.setBorder(BorderFactory.createTitledBorder(dbTitle));
        // Preselects the stored engine choice; the panel reuses the database list title.
        engineCombo.setSelectedIndex(engineConfig.selectedIndex());
        engineCombo.setBackground(Color.white);
        panel.setBackground(Color.white);
        return panel;

    }

    private JPanel driverPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(null);
        // A new field is created on every visit and starts from the stored driver path, so text
        // typed before leaving by Back is replaced by the saved value.
        driverPathField = new JTextField(dbConfig.getDriverPath());
        JButton button = new JButton(browseText);
        // The browse listener is handed this wizard and the panel, so the file dialog opens over
        // the panel.
        button.addActionListener(new com.normenix.install.DriverBrowseListener(this, panel));
        panel.add(driverPathField);
        panel.add(button);
        driverPathField.setBounds(60, 60, 260, 24);
        button.setBounds(325, 60, 80, 24);
        panel.setBorder(BorderFactory.createTitledBorder(driverTitle));
        panel.setBackground(Color.white);
        return panel;
    }

    /**
     * Builds the connection form for the selected system: a read-only driver name row, then one
     * label and field per row. The field array replaces dbFields, and its length drives the row
     * loop.
     */
    private JPanel dbFieldsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(null);

        JLabel labels[] = null;

        if (dbConfig.isAccess() || dbConfig.isPointBase())
        {
            // Access shows the fixed label "Data source" for its first field, while PointBase uses
            // the database label.
            String db_string = "Data source";
            if (dbConfig.isPointBase()) db_string = databaseLabel;
            labels = new JLabel[]{new JLabel(db_string),
                    new JLabel(usernameLabel),
                    new JLabel(passwordLabel)};
            dbFields = new JTextField[]{new JTextField(),
                    new JTextField(),
                    new JPasswordField()};
            dbFields[0].setText(dbConfig.getDatabase());
            dbFields[1].setText(dbConfig.getUsername());
            dbFields[2].setText(dbConfig.getPassword());
            ((JPasswordField) (dbFields[2])).setEchoChar('*');
        }
        else
        {
            String db_string = databaseLabel;
            labels = new JLabel[]{new JLabel(hostLabel),
                    new JLabel(portLabel),
                    new JLabel(db_string),
                    new JLabel(usernameLabel),
                    new JLabel(passwordLabel)};
            dbFields = new JTextField[]{new JTextField(),
                    new JTextField(),
                    new JTextField(),
                    new JTextField(),
                    new JPasswordField()};
            dbFields[0].setText(dbConfig.getHost());
            dbFields[1].setText(dbConfig.getPort());
            dbFields[2].setText(dbConfig.getDatabase());
            dbFields[3].setText(dbConfig.getUsername());
            dbFields[4].setText(dbConfig.getPassword());
            ((JPasswordField) (dbFields[4])).setEchoChar('*');
        }

        JLabel driverLabelCmp = new JLabel(driverLabel);
        JLabel driverField = new JLabel(dbConfig.getDriver());

        panel.add(driverLabelCmp);
        panel.add(driverField);
        driverLabelCmp.setBounds(20, 10, 100, 24);
        driverField.setBounds(120, 10, 240, 24);

        // Rows are 28 pixels apart from y = 38; with 5 fields the last row sits at 38 + 28 * 4 =
        // 150.
        for (int i=0; i<dbFields.length; i++)
        {
            panel.add(labels[i]);
            panel.add(dbFields[i]);
            labels[i].setBounds(20, 38 + 28 * i, 100, 24);
            dbFields[i].setBounds(120, 38 + 28 * i, 240, 24);
        }
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setBackground(Color.white);
        return panel;
    }

    private JPanel mailPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(null);

        JLabel[] labels= new JLabel[]{new JLabel(mailHostLabel),
                new JLabel(mailUserLabel),
                new JLabel(mailPasswordLabel),
                new JLabel(mailReturnLabel)};
        mailFields = new JTextField[]{new JTextField(),
                new JTextField(),
                new JPasswordField(),
                new JTextField()};
        mailFields[0].setText(mailConfig.getHost());
        mailFields[1].setText(mailConfig.getUsername());
        mailFields[2].setText(mailConfig.getPassword());
        ((JPasswordField) (mailFields[2])).setEchoChar('*');
        mailFields[3].setText(mailConfig.getReturn());

        // Rows are 30 pixels apart from y = 10, so the fourth row (return address) sits at y =
        // 100.
        for (int i=0; i<mailFields.length; i++)
        {
            panel.add(labels[i]);
            panel.add(mailFields[i]);
            labels[i].setBounds(20, 10 + 30 * i, 160, 24);
            mailFields[i].setBounds(180, 10 + 30 * i, 240, 24);
        }
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setBackground(Color.white);
        return panel;
    }

    /**
     * Builds the admin form under the create-tables check box; the check box is one shared
     * instance, so its state carries over between visits and saveStep(4) reads it.
     */
    private JPanel adminPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(null);

        JLabel[] labels= new JLabel[]{new JLabel(usernameLabel),
                new JLabel(passwordLabel),
                new JLabel(adminEmailLabel)};
        adminFields = new JTextField[]{new JTextField(),
                new JPasswordField(),
                new JTextField()};

        // The admin name is fixed and not editable; only the password and email are taken from
        // this form.
        adminFields[0].setText("admin");
        adminFields[0].setEditable(false);
        adminFields[1].setText(dbConfig.getAdminPassword());
        ((JPasswordField) (adminFields[1])).setEchoChar('*');
        adminFields[2].setText(dbConfig.getAdminEmail());

        panel.add(createTableCheckBox);
        createTableCheckBox.setBackground(Color.white);
        // The check box occupies y = 20 and the rows start at y = 60, 30 pixels apart, ending at
        // 120.
        createTableCheckBox.setBounds(20, 20, 180, 24);

        for (int i=0; i<adminFields.length; i++)
        {

            panel.add(labels[i]);
            panel.add(adminFields[i]);
            labels[i].setBounds(20, 60 + 30 * i, 100, 24);
            adminFields[i].setBounds(120, 60 + 30 * i, 200, 24);

        }
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setBackground(Color.white);
        return panel;
    }

    /**
     * Shows the intro text beside the shared Unicode check box; that box's state is what
     * applyStep(0) stores.
     */
    private JPanel introPanel()
    {
        JPanel panel = new JPanel();
        JTextArea ta = new JTextArea(introText);
        panel.add(ta);
        panel.add(unicodeCheckBox);
        panel.setBorder(BorderFactory.createEtchedBorder());
        unicodeCheckBox.setBackground(Color.white);
        panel.setBackground(Color.white);
        return panel;
    }


    /**
     * A failure to set the system look and feel is only printed, and the wizard still opens with
     * the default look.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        new InstallManager().setVisible(true);   
    }



    private static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        // each character is XORed with a key picked by its position
        do
        {
            int key;
            switch (index % 5)
            {
            case 0:
                key = 127;
                break;
            case 1:
                key = 42;
                break;
            case 2:
                key = 34;
                break;
            case 3:
                key = 16;
                break;
            default:
                key = 112;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        while (index < length);
        return new String(chars);
    }

    // accessors of the wizard's listeners
    static int getStepIndex(InstallManager m) { return m.stepIndex; }
    /**
     * The package-level accessors let listener classes outside this class read and move the
     * private wizard state and call its private step methods.
     */
    static void incrementStepIndex(InstallManager m) { m.stepIndex++; }
    static void decrementStepIndex(InstallManager m) { m.stepIndex--; }
    static InstallDB getDbConfig(InstallManager m) { return m.dbConfig; }
    static JButton getNextButton(InstallManager m) { return m.nextButton; }
    static JButton getBackButton(InstallManager m) { return m.backButton; }
    static JButton getCancelButton(InstallManager m) { return m.cancelButton; }
    static String getDescriptionText(InstallManager m) { return m.descriptionText; }
    static String getErrorTitle(InstallManager m) { return m.errorTitle; }
    static String getDriverTitle(InstallManager m) { return m.driverTitle; }
    static JTextField getDriverPathField(InstallManager m) { return m.driverPathField; }
    static void closeManager(InstallManager m) { m.exitApp(); }
    static void applyStepOf(InstallManager m, int stepN) { m.applyStep(stepN); }
    static void saveStepOf(InstallManager m, int stepN) throws Exception { m.saveStep(stepN); }
    static void updateButtonsOf(InstallManager m, int stepN) { m.updateButtons(stepN); }
    static void highlightStepOf(InstallManager m, int stepN) { m.highlightStep(stepN); }
    static void showStepOf(InstallManager m, int stepN) { m.showStep(stepN); }

    /**
     * Sends a window close through exitApp, so closing the frame ends the JVM instead of only
     * hiding it.
     */
    private static class ExitOnCloseAdapter extends WindowAdapter
    {
        private final InstallManager manager;

        ExitOnCloseAdapter(InstallManager manager)
        {
            this.manager = manager;
        }

        public void windowClosing(WindowEvent event)
        {
            manager.exitApp();
        }
    }

    /**
     * Opens a file chooser over the given panel and puts the chosen file's path into
     * driverPathField. Cancelling or a dialog error leaves the field unchanged.
     */
    class DriverBrowseListener implements ActionListener
    {
        JPanel panel;

        public DriverBrowseListener(JPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent action)
        {
            JFileChooser chooser = new JFileChooser();
            int result = chooser.showOpenDialog(panel);

            String driverPath;
            switch(result)
            {
            case JFileChooser.APPROVE_OPTION:
                driverPath = chooser.getSelectedFile().toString();
                driverPathField.setText(driverPath);
                break;

            default: break;
            }
        }
    }


    /**
     * Drives navigation: Back lowers the step without applying or saving, Next applies and saves
     * before moving on or finishes at the last step, and Cancel exits. Each move then redraws the
     * step list, content and buttons.
     */
    private class WizardButtonListener implements ActionListener
    {

        public void actionPerformed(ActionEvent action)
        {

            if (action.getSource()==backButton)
                stepIndex--;
            else if (action.getSource()==nextButton)
            {
                // At the summary step, Next acts as Finish and exits without applying or saving
                // anything.
                if (stepIndex==finalStep)
                {                   
                    exitApp();
                }
                else
                {
                    try
                    {
                        applyStep(stepIndex);
                        saveStep(stepIndex);
                    }
                    catch(Exception e)
                    {
                        JOptionPane.showMessageDialog(contentPane, e.getMessage(), errorTitle, JOptionPane.ERROR_MESSAGE);
                        // Returning here skips the step increment and the redraw, so the user
                        // stays on the same screen with the entered values intact.
                        return;
                    }

                    stepIndex++;
                }
            }
            else if (action.getSource()==cancelButton)
            {

                exitApp();
            }

            // Redraw order: step list colours, then content, then button states, all for the new
            // stepIndex.
            highlightStep(stepIndex);
            showStep(stepIndex);
            updateButtons(stepIndex);
            repaint();
        }
    }



}
