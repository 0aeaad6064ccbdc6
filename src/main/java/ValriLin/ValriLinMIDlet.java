/*
 * Runs a unit converter on a MIDP device: the main form shows six text fields, each labelled with
 * a unit of the active conversion, and typing a number into one field fills the others with the
 * converted value. Conversions and their units are built in memory at start-up, then adjusted from
 * the settings store, which holds edited unit definitions per conversion and unit id and, under
 * the conversion name plus "-display", the unit chosen for each field, handed back to this class
 * as a RecordSink in handleData. Screens are created lazily by getters and shown through
 * switchDisplayable, which remembers each screen's predecessor so Cancel can go back. The modIndex
 * field links the handlers: it is set to the field just typed into or commanded, and later unit
 * selection, editing and saving act on that field. Start-up needs setupFields, which creates the
 * main form, before setupConversions and setActiveConversion, and destroyApp stores the active
 * conversion's index for the next start.
 */
package ValriLin;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet, as the command listener of the main form, both lists and the unit editor,
 * as the item listener of the text fields, and as the RecordSink that applies stored field-to-unit
 * choices.
 */
public class ValriLinMIDlet extends MIDlet implements CommandListener, ItemStateListener, ItemCommandListener, RecordSink {
	
    // Settings record ID of the last active conversion
    private final int SID_LASTCONV = 0;
	
    /////////////////////////////////////////////////////////
    private boolean paused;

    // The conversions menu
    private Conversions conversions;

    // The active conversion menu
    private Conversion activeConversion;

    // The displayed text fields for each unit.
    private final int FIELDCOUNT = 6;
    /**
     * Both arrays are indexed alike: fields[i] shows values in units[i], and several entries of
     * units may hold the same Unit object.
     */
    private TextField[] fields = new TextField[FIELDCOUNT];

    // The units displayed in the text fields.
    private Unit[] units = new Unit[FIELDCOUNT];

    // The index of the text field which is currently being edited. 
    // This field was the one that triggered the updating.
    private int modIndex;
	
    // The settings manager
    private SettingsManager settings = new SettingsManager();

    /**
     * Maps each screen to the screen that was current when it was last switched to; a later switch
     * to the same screen overwrites its entry.
     */
    private Hashtable previousDisplayables = new Hashtable();
    /**
     * Commands are created on first use by their getters; commandAction compares against these
     * fields by reference, so every screen must get its commands through the same getters.
     */
    private Command exitCommand;
    private Command aboutCommand;
    private Command selectConversionCommand;
    private Command cancelCommand;
    private Command helpCommand;
    private Command unitSelectCommand;
    private Command unitEditCommand;
    private Command okCommand;
    private Command unitResetCommand;
    
    /**
     * Screens and editor fields are also created lazily; commandAction tells screens apart by
     * comparing the event source with these fields, and a screen never created stays null and
     * matches nothing.
     */
    private Form mainForm;
    private List conversionSelectorForm;
    private Alert infoForm;
    private List unitSelectorForm;
    private Form unitEditorForm;
    private TextField fieldUnitName;
    private TextField fieldFactor;
    private TextField fieldOffset;
    private Alert errorForm;
    private Image appIcon;

    /**
     * Goes back one step using the map filled by switchDisplayable, and does nothing if the
     * current screen was never reached through it. The return itself goes through
     * switchDisplayable, so it also records the reverse link.
     */
    private void switchToPreviousDisplayable() {
        Displayable currentDisplayable = getDisplay().getCurrent();
        if (currentDisplayable != null) {
            Displayable nextDisplayable = (Displayable)previousDisplayables.get(currentDisplayable);
            if (nextDisplayable != null) {
                switchDisplayable(null, nextDisplayable);
            }
        }
    }

    ////////////////////////////////////////////
    // Initialization of the MIDlet
    ////////////////////////////////////////////
    private void initialize() {
        // Must run first: it creates mainForm through getMainForm, and setActiveConversion sets
        // the title on mainForm directly. setupConversions must come before the lookup below
        // because conversions is built there.
        setupFields();
        setupConversions();
		
        // Set the active conversion. The index of the conversion 
        // is read from the settings.
        int convIdx = settings.getInt("General", SID_LASTCONV, 0);
        // The stored index is the one destroyApp saved in the previous run; without a stored value
        // the default 0 selects Acceleration, the first conversion added.
        setActiveConversion(conversions.elementAt(convIdx));
    }

    /**
     * Reached only on the first startApp, after initialize has built the main form.
     */
    public void startMIDlet() {
        switchDisplayable(null, getMainForm());
    }

    /**
     * Nothing to restore: screens, units and typed values stay in memory while paused.
     */
    public void resumeMIDlet() {
    }

    /**
     * Records the current screen as the predecessor of nextDisplayable so Cancel can return there.
     * With an alert, MIDP shows the alert and then nextDisplayable; when an Alert is itself passed
     * as nextDisplayable, MIDP returns to the previous screen once it is dismissed.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        Displayable currentDisplayable = display.getCurrent();
        if (currentDisplayable != null && nextDisplayable != null) {
            previousDisplayables.put(nextDisplayable, currentDisplayable);
        }

        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Dispatches screen commands by first matching the source screen, then the command.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == conversionSelectorForm) {
            // IMPLICIT lists deliver SELECT_COMMAND when an entry is chosen.
            if (command == List.SELECT_COMMAND) {
                // The main form is shown before the conversion changes, so an error alert raised
                // inside setActiveConversion gets the main form as predecessor and returns there.
                switchDisplayable(null, getMainForm());

                // Get the selected entry and change the active conversion
                setActiveConversion(conversions.elementAt(getConversionSelectorForm().getSelectedIndex()));
            } else if (command == cancelCommand) {
                switchToPreviousDisplayable();
            }
        } else if (displayable == mainForm) {
            if (command == aboutCommand) {
                // The info alert is shared by About, both Help commands and the reset notice, so
                // each use sets its own title, image and text.
                getInfoForm().setTitle("About ValriLin");
                getInfoForm().setImage(getAppIcon());
                // getAppProperty reads the MIDlet-Version attribute from the descriptor or
                // manifest; if it is absent it returns null, which the concatenation prints as
                // "null".
                getInfoForm().setString("VKCalc v" 
                        + getAppProperty("MIDlet-Version") 
                        + "\nCopyright \u00A9 2009 Jane Doe"
                        + "\n\nThe program is freeware.");
                switchDisplayable(null, getInfoForm());
            } else if (command == exitCommand) {
                exitMIDlet();
            } else if (command == helpCommand) {
                getInfoForm().setTitle("Help");
                getInfoForm().setImage(null);
                getInfoForm().setString(
                        "Type a value into any field to see it in the units of the "
                        + "other fields. Each field's commands select, edit or reset "
                        + "its unit. Select conversion changes the quantity.");
                switchDisplayable(null, getInfoForm());
            } else if (command == selectConversionCommand) {
                // Preselects the active conversion; list entries were appended in the order of
                // conversions, so the indices line up.
                getConversionSelectorForm().setSelectedIndex(conversions.indexOf(activeConversion), true);
                switchDisplayable(null, getConversionSelectorForm());
            }
        } else if (displayable == unitEditorForm) {
            if (command == cancelCommand) {
                switchToPreviousDisplayable();
            } else if (command == helpCommand) {
                getInfoForm().setTitle("Information");
                getInfoForm().setImage(null);
                getInfoForm().setString(
                        "The factor indicates the value of the unit in terms of "
                        + "the corresponding SI base unit. The offset is used for "
                        + "special cases like temperature scales.");
                switchDisplayable(null, getInfoForm());
            } else if (command == okCommand) {
                // Validation errors leave the editor behind the error alert; only a successful
                // update returns to the main form.
                updateUnitDefinition();
            }
        } else if (displayable == unitSelectorForm) {
            if (command == List.SELECT_COMMAND) {
                unitSelectorFormAction();
            } else if (command == cancelCommand) {
                switchToPreviousDisplayable();
            }
        }
    }

    /////////////////////////////////////////////////////////
    ////////// MODULE FOR "exitCommand" COMPONENT ///////////
    public Command getExitCommand() { 
        if (exitCommand == null) {
            exitCommand = new Command("Exit", "Exit", Command.EXIT, 4);
        }
        return exitCommand;
    }

    /////////////////////////////////////////////////////////
    ////////////// MODULE FOR "mainForm" COMPONENT //////////
    public Form getMainForm() { 
        if (mainForm == null) {
            // Starts empty; setupFields appends the six text fields.
            mainForm = new Form("ValriLin", new Item[] {});
            mainForm.addCommand(getSelectConversionCommand());
            mainForm.addCommand(getHelpCommand());
            mainForm.addCommand(getAboutCommand());
            mainForm.addCommand(getExitCommand());
            mainForm.setCommandListener(this);
            // Text changes in the fields reach itemStateChanged, which drives the conversion.
            mainForm.setItemStateListener(this);
        }
        return mainForm;
    }

    /////////////////////////////////////////////////////////
    ////// MODULE FOR "conversionSelectorForm" COMPONENT ////
    public List getConversionSelectorForm() { 
        if (conversionSelectorForm == null) {
            // Filled once from conversions, so setupConversions must already have run; later
            // changes to conversions are not reflected in this list.
            conversionSelectorForm = new List("Select conversion", Choice.IMPLICIT);

            conversionSelectorForm.addCommand(getCancelCommand());
            conversionSelectorForm.setCommandListener(this);
            conversionSelectorForm.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            conversionSelectorForm.setSelectedFlags(new boolean[] {});

            // Add all the existing conversions to the form.
            for (int i = 0; i < conversions.size(); i++) {
                // The list index of each entry equals the conversion's index in conversions.
                conversionSelectorForm.append(conversions.elementAt(i).getName(), null);
            }

        }
        return conversionSelectorForm;
    }

    /////////////////////////////////////////////////////////
    ////////// BODY AREA FOR "conversionSelectorForm" ///////
    ///////////// component's Command "SELECT_COMMAND" /////////////
    public void conversionSelectorFormAction() { 
        getConversionSelectorForm().getString(getConversionSelectorForm().getSelectedIndex());
    }

    ///////////// component's Command "selectConversionCommand" /////////////
    public Command getSelectConversionCommand() { 
        if (selectConversionCommand == null) {
            // In MIDP a lower priority number marks a more important command among those of the
            // same type, so Help (2) ranks above About (3) and Exit (4).
            selectConversionCommand = new Command("Select conversion", "Select conversion", Command.SCREEN, 1);
        }
        return selectConversionCommand;
    }
	
    ///////////// component's Command "aboutCommand" /////////////
    public Command getAboutCommand() { 
        if (aboutCommand == null) {
            aboutCommand = new Command("About", "Information about the application", Command.HELP, 3);
        }
        return aboutCommand;
    }
	
    ///////////// component's Command "Help" /////////////
    public Command getHelpCommand() { 
        if (helpCommand == null) {
            // Added to both the main form and the unit editor; commandAction tells the two uses
            // apart by the source screen.
            helpCommand = new Command("Help", "Help", Command.HELP, 2);
        }
        return helpCommand;
    }

    ///////////// component's Command "cancelCommand" /////////////
    public Command getCancelCommand() { 
        if (cancelCommand == null) {
            // Shared by both lists and the unit editor, where every use leads to
            // switchToPreviousDisplayable.
            cancelCommand = new Command("Cancel", "Discard changes", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /////////////////////////////////////////////////////////
    /////////////// MODULE FOR "infoForm" COMPONENT /////////
    public Alert getInfoForm() { 
        if (infoForm == null) {
            // The title and text set here are replaced by each caller before the alert is shown.
            infoForm = new Alert("About VKCalc", "VKCalc v1.0\nCopyright \u00A9 2009 Jane Doe\n\nThe program is freeware", null, AlertType.INFO);
            // The alert stays up until the user dismisses it.
            infoForm.setTimeout(Alert.FOREVER);
        }
        return infoForm;
    }

    ///////////// component's Command "unitSelectCommand" /////////////
    public Command getUnitSelectCommand() { 
        if (unitSelectCommand == null) {
            // ITEM commands appear on the focused text field and are routed to
            // commandAction(Command, Item).
            unitSelectCommand = new Command("Select unit", "Select unit", Command.ITEM, 0);
        }
        return unitSelectCommand;
    }

    /////////////////////////////////////////////////////////
    // MODULE FOR "unitSelectorForm" CHOICEGROUP ELEMENT ////
    public List getUnitSelectorForm() { 
        if (unitSelectorForm == null) {
            // Its entries are rebuilt by initUnitSelectorForm on each opening, since they depend
            // on the active conversion.
            unitSelectorForm = new List("Select unit", Choice.IMPLICIT);

            unitSelectorForm.addCommand(getCancelCommand());
            unitSelectorForm.setCommandListener(this);
        }
        return unitSelectorForm;
    }

    /////////////////////////////////////////////////////////
    // CHOICEGROUP ELEMENT'S BODY AREA FOR "unitSelectorForm"
    public void unitSelectorFormAction() { 
        // The main form is shown before the update, so an error alert from persisting returns to
        // the main form.
        switchDisplayable(null, getMainForm());

        // Change the unit and replace the label for the edited text field.
        int newUnitIndex = getUnitSelectorForm().getSelectedIndex();
        // modIndex still names the field whose Select unit command opened this list.
        units[modIndex] = activeConversion.unitAt(newUnitIndex);
        fields[modIndex].setLabel(units[modIndex].getName());

        // Stored under the conversion name plus "-display" with modIndex as record id, as two
        // bytes that handleData reads back. Example: choosing unit 4 for field 2 stores {2, 4}.
        // Both indices fit in a byte, since there are six fields and no conversion here has more
        // than 14 units.
        try {
            // Write the field index and unit index to RMS.
            settings.persistData(activeConversion.getName() + "-display", modIndex, 
                            new byte[] {(byte)modIndex, (byte)newUnitIndex});
        }
        catch (Exception ex) {
            getErrorForm().setString("Could not persist the data");
            switchDisplayable(null, errorForm);
        }
    }

    /**
     * Loads once; if the resource cannot be read the icon stays null, the About alert shows no
     * image and the next call tries again.
     */
    public Image getAppIcon() {
    	if (appIcon == null) {
    		try {
				appIcon = Image.createImage("/Icon.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return appIcon;
    }
    
    ////////////////////////////////////////////////////
    // MODULE FOR "errorForm" ALERT ELEMENT
    public Alert getErrorForm() { 
        if (errorForm == null) {
            // The text is set by each caller; FOREVER keeps the alert up until the user dismisses
            // it.
            errorForm = new Alert("Error", "", null, AlertType.ERROR);
            errorForm.setTimeout(Alert.FOREVER);
        }
        return errorForm;
    }

    /////////////////////////////////////////////////////////
    // MODULE FOR "unitEditorForm" FORM ELEMENT /////////////
    public Form getUnitEditorForm() { 
        if (unitEditorForm == null) {
            // The three editor fields are created once and reused; commandAction(Command, Item)
            // refills them from the chosen unit before each showing.
            unitEditorForm = new Form("Unit editor", new Item[] {getFieldUnitName(), getFieldFactor(), getFieldOffset()});
            unitEditorForm.addCommand(getOkCommand());
            unitEditorForm.addCommand(getCancelCommand());
            unitEditorForm.addCommand(getHelpCommand());
            unitEditorForm.setCommandListener(this);
        }
        return unitEditorForm;
    }

    ///////////// component's TextField "fieldUnitName" /////////////
    public TextField getFieldUnitName() { 
        if (fieldUnitName == null) {
            fieldUnitName = new TextField("Name", "", 32, TextField.ANY);
        }
        return fieldUnitName;
    }

    ///////////// component's TextField "fieldFactor" /////////////
    public TextField getFieldFactor() { 
        if (fieldFactor == null) {
            // Factor and offset are plain ANY fields of up to 32 characters; they are parsed as
            // doubles only when Apply changes is chosen.
            fieldFactor = new TextField("Factor", "", 32, TextField.ANY);
        }
        return fieldFactor;
    }
	
    ///////////// component's TextField "fieldOffset" /////////////
    public TextField getFieldOffset() { 
        if (fieldOffset == null) {
            fieldOffset = new TextField("Offset", "", 32, TextField.ANY);
        }
        return fieldOffset;
    }

    ///////////// component's Command "Edit unit" /////////////
    public Command getUnitEditCommand() { 
        if (unitEditCommand == null) {
            unitEditCommand = new Command("Edit unit", "Edit unit", Command.ITEM, 0);
        }
        return unitEditCommand;
    }

    ///////////// component's Command "okCommand" /////////////
    public Command getOkCommand() { 
        if (okCommand == null) {
            // OK command of the editor, handled by updateUnitDefinition.
            okCommand = new Command("Apply changes", "Apply changes", Command.OK, 0);
        }
        return okCommand;
    }

    ///////////// component's Command "unitResetCommand" /////////////
    public Command getUnitResetCommand() { 
        if (unitResetCommand == null) {
            // Removes the stored definition of the unit on the focused field; see the handler in
            // commandAction(Command, Item).
            unitResetCommand = new Command("Reset unit", "Reset unit", Command.ITEM, 0);
        }
        return unitResetCommand;
    }

	/**
	 * Fills the list with the active conversion's unit names in index order and preselects the
	 * unit of field modIndex, so modIndex must be set first.
	 */
	public void initUnitSelectorForm() {
		// Emptied first because a previous opening may have listed another conversion's units.
		getUnitSelectorForm().deleteAll();

		// Add all the existing units to the form.
		for (int i = 0; i < activeConversion.size(); i++) {
		    getUnitSelectorForm().append(activeConversion.unitAt(i).getName(), null);
		}
		
		// Preselection relies on units[modIndex] belonging to the active conversion, which
		// setActiveConversion and handleData ensure by taking units from its unitAt.
		getUnitSelectorForm().setSelectedIndex(activeConversion.indexOf(units[modIndex]), true);
	}
	
    ///////////////////////////////////////////////
    // Setup the display fields on the main form.
    public void setupFields() {
        // Append each of the fields to the main form
        for (int i = 0; i < FIELDCOUNT; i++) {
            // Labels start empty; setActiveConversion sets them to unit names.
            fields[i] = new TextField("", "", 32, TextField.ANY);
            fields[i].addCommand(getUnitSelectCommand());
            fields[i].addCommand(getUnitEditCommand());
            fields[i].addCommand(getUnitResetCommand());
            // The three field commands are handled by commandAction(Command, Item).
            fields[i].setItemCommandListener(this);
            // An input mode hint taken from the MIDP Unicode block names; the field still accepts
            // any text, and parsing happens in itemStateChanged.
            fields[i].setInitialInputMode("UCB_BASIC_LATIN");

            // getMainForm creates the form on the first pass of this loop.
            getMainForm().append(fields[i]);
        }
    }
	
    ///////////////////////////////////////////////
    // Setup all the conversions and units
    public void setupConversions() {

        // The holder for all the conversion menus.
        conversions = new Conversions();
            
        // The holder for all the units within a conversional menu.
        Conversion conv;

        // Create the acceleration conversion menu
        conv = new Conversion("Acceleration");
        // Each factor gives the size of one unit in the quantity's SI unit, as the editor help
        // text says; km/h below, for instance, is 1/3.6 m/s. Every conversion ends with a "custom"
        // unit of factor 1.0 that the user can redefine in the editor.
        conv.add("m/s\u00B2", 1.0);
        conv.add("cm/s\u00B2", 0.01);
        conv.add("g (acceleration due to gravity)", 9.80665);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the angle conversion menu.
        conv = new Conversion("Angle");
        conv.add("radian", 1.0);
        // A degree is π/180 radian; minute and second divide this further by 60 and 3600.
        conv.add("degree", Math.PI / 180.0);
        conv.add("minute", Math.PI / (180.0 * 60.0));
        conv.add("second", Math.PI / (180.0 * 60.0 * 60.0));
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the area conversion menu.
        conv = new Conversion("Area");
        conv.add("m\u00B2", 1.0);
        conv.add("cm\u00B2", 0.0001);
        conv.add("km\u00B2", 1e6);
        conv.add("hectare", 10000.0);
        conv.add("ft\u00B2 (square foot)", 0.09290304);
        conv.add("in\u00B2 (square inch)", 0.00064516);
        conv.add("yd\u00B2 (square yard)", 0.83612736);
        conv.add("mile\u00B2", 2589988.110336);
        conv.add("acre", 4046.8564224);
        conv.add("mm\u00B2", 1e-6);
        conv.add("\u00B5m\u00B2", 1e-12);
        conv.add("barn", 1e-28);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the currency conversion menu
        conv = new Conversion("Currency");
        // Currency factors are values in US dollars, so the euro entry means 1 EUR = 1.4676 USD;
        // they are fixed constants in the code.
        conv.add("US dollar (USD)", 1.0);
        conv.add("Euro (EUR)", 1.4676);
        conv.add("British pound (GBP)", 1.6393);
        conv.add("Japanese yen (JPY)", 0.011069);
        conv.add("Russian ruble (RUB)", 0.034073);
        conv.add("Estonian kroon (EEK)", 0.093801);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the electric charge conversion menu
        conv = new Conversion("Electric charge");
        conv.add("C (coulomb)", 1.0);
        conv.add("Ah (ampere-hour)", 3600.0);
        conv.add("e (elementary charge)", 1.602176462e-19);
        conv.add("esu (electrostatic unit of charge)", 3.3356409519815207e-10); // not really accurate
        conv.add("mAh (milliampere-hour)", 3.6);
        conv.add("Planck charge", 1.87554587e-18);	// not really accurate
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the large energy conversion menu
        conv = new Conversion("Energy (large)");
        // The SI unit here is still the joule even though MJ is listed first, so MJ has factor 1e6
        // rather than 1.
        conv.add("MJ", 1e6);
        conv.add("GJ", 1e9);
        conv.add("MWh (megawatt-hour)", 3.6e9);
        conv.add("GWh (gigawatt-hour)", 3.6e12);
        conv.add("kiloton of TNT", 4.184e12);
        conv.add("megaton of TNT", 4.184e15);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the ordinary energy conversion menu
        conv = new Conversion("Energy (ordinary)");
        conv.add("J (joule)", 1.0);
        conv.add("cal (calorie)", 4.1868);
        conv.add("Wh (watt-hour)", 3600.0);
        conv.add("kWh (kilowatt-hour)", 3.6e6);
        conv.add("BTU (British thermal unit)", 1055.05585);
        conv.add("CHU (centigrade heat unit)", 1900.44);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the small energy conversion menu
        conv = new Conversion("Energy (small)");
        conv.add("J (joule)", 1.0);
        conv.add("erg", 1e-7);
        conv.add("eV (electronvolt)", 1.602176462e-19);
        conv.add("keV (kiloelectronvolt)", 1.602176462e-16);
        conv.add("MeV (megaelectronvolt)", 1.602176462e-13);
        conv.add("GeV (gigaelectronvolt)", 1.602176462e-10);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the force conversion menu
        conv = new Conversion("Force");
        conv.add("N (newton)", 1.0);
        conv.add("kgf (kilogram-force)", 9.80665);
        conv.add("dyne", 1e-5);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the frequency conversion menu
        conv = new Conversion("Frequency");
        conv.add("hertz", 1.0);
        // Frequency is measured in hertz, so 1 rad/s is 1/(2π) Hz and 1 RPM is 1/60 Hz.
        conv.add("rad/s", 1.0 / (2.0 * Math.PI));
        conv.add("deg/s (degree/second)", 1.0 / (360.0));
        conv.add("RPM", 1.0 / 60.0);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the heat capacity conversion menu
        conv = new Conversion("Heat capacity");
        conv.add("J/K", 1.0);
        conv.add("cal/K", 4.1868);
        conv.add("BTU/K", 1055.05585);
        conv.add("Boltzmann constant", 1.3806504e-23);
        conv.add("CHU/K", 1900.44);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the astronomical length conversion menu
        conv = new Conversion("Length (astronomical)");
        // Metres are the reference, so km has factor 1000 although no metre entry appears in this
        // conversion.
        conv.add("km", 1000.0);
        conv.add("light-year", 9460730472580800.0);	// accurate
        conv.add("parsec", 30856802500000000.0);	// approximate 
        conv.add("astronomical unit", 149597870691.0);	// accurate
        conv.add("mile", 1609.344);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the microscopic length conversion menu
        conv = new Conversion("Length (microscopic)");
        conv.add("mm", 0.001);
        conv.add("\u00B5m", 1e-006);
        conv.add("nm", 1e-009);
        conv.add("pm", 1e-012);
        conv.add("Bohr radius", 5.291772083e-11);
        conv.add("Planck length", 1.616252e-035);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the ordinary length conversion menu
        conv = new Conversion("Length (ordinary)");
        conv.add("m", 1.0);
        conv.add("foot", 0.3048);
        conv.add("inch", 0.0254);
        conv.add("yard", 0.9144);
        conv.add("km", 1000.0);
        conv.add("mile", 1609.344);
        conv.add("nautical mile", 1852.0);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the astronomical mass conversion menu
        conv = new Conversion("Mass (astronomical)");
        conv.add("kg", 1.0);
        conv.add("ton", 1000.0);
        conv.add("mass of Earth", 5.9736e24);
        conv.add("mass of Sun", 1.9891e30);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the microscopic mass conversion menu
        conv = new Conversion("Mass (microscopic)");
        // Kilograms are the reference, so the gram, listed first, has factor 0.001.
        conv.add("g", 0.001);
        conv.add("mg", 1e-6);
        conv.add("\u00B5g", 1e-9);
        conv.add("amu (atomic mass unit)", 1.66053873e-27);
        conv.add("mass of electron", 9.10938215e-31);
        conv.add("mass of proton", 1.672621637e-27);
        conv.add("Planck mass", 2.17644e-8);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the ordinary mass conversion menu
        conv = new Conversion("Mass (ordinary)");
        conv.add("kg", 1.0);
        conv.add("g", 0.001);
        conv.add("lb (pound)", 0.45359237);
        conv.add("oz (ounce)", 0.028349523);
        conv.add("ton", 1000.0);
        conv.add("gr (grain)", 6.479891e-5);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the power conversion menu
        conv = new Conversion("Power");
        conv.add("W", 1.0);
        conv.add("kW", 1000.0);
        conv.add("mW", 0.001);
        conv.add("hp (horsepower)", 745.699872);
        conv.add("solar luminosity", 3.839e26);
        conv.add("MW", 1e6);
        conv.add("GW", 1e9);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the pressure conversion menu
        conv = new Conversion("Pressure");
        conv.add("Pa (pascal)", 1.0);
        conv.add("bar", 100000.0);
        conv.add("torr", 133.32);
        conv.add("psi (pound per square inch)", 6894.75729);
        conv.add("kgf/mm\u00B2", 9806650.0);
        conv.add("at (atmosphere)", 101325.0);
        conv.add("kgf/cm\u00B2", 98066.5);
        conv.add("kPa (kilopascal)", 1e3);
        conv.add("MPa (megapascal)", 1e6);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the ordinary speed conversion menu
        conv = new Conversion("Speed (ordinary)");
        conv.add("m/s", 1.0);
        conv.add("km/h", 1.0 / 3.6);
        conv.add("mph (mile per hour)", 0.44704);
        conv.add("knot", 0.514444);
        conv.add("cm/s", 0.01);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the speed in space flight conversion menu
        conv = new Conversion("Speed (space flight)");
        conv.add("km/s", 1e3);
        conv.add("speed of light", 299792458.0);
        conv.add("escape velocity on Earth", 11186.0);
        conv.add("escape velocity on Moon", 2376.0);
        conv.add("escape velocity on Sun", 617700.0);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the temperature conversion menu
        conv = new Conversion("Temperature");
        // Temperature units use the three-argument add, which also takes an offset; how factor and
        // offset are combined is left to Unit.convert.
        conv.add("K (kelvin)", 1.0);
        conv.add("\u00B0C (Celcius)", 1.0, 273.15);
        conv.add("\u00B0F (Fahrenheit)", 5.0/9.0, 255.37222222222223);
        conv.add("R (Rankine)", 5.0/9.0);
        conv.add("\u00B0R\u00E9 (R\u00E9aumur)", 5.0/4.0, 273.15);
        conv.add("Planck temperature", 1.416785e32);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the ordinary time conversion menu
        conv = new Conversion("Time (ordinary)");
        conv.add("second", 1.0);
        conv.add("minute", 60.0);
        conv.add("hour", 3600.0);
        // Day, week and year are built from seconds; a year here is 365.25 days.
        conv.add("day", 24.0 * 3600.0);
        conv.add("week", 7.0 * 24.0 * 3600.0);
        conv.add("year", 365.25 * 24.0 * 3600.0);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the microscopic time conversion menu
        conv = new Conversion("Time (microscopic)");
        conv.add("second", 1.0);
        conv.add("ms (millisecond)", 1e-3);
        conv.add("\u00B5s (microsecond)", 1e-6);
        conv.add("ns (nanosecond)", 1e-9);
        conv.add("ps (picosecond)", 1e-12);
        conv.add("Planck time", 5.39124e-44);
        conv.add("custom", 1.0);
        conversions.add(conv);
	
        // Create the viscosity conversion menu
        conv = new Conversion("Viscosity");
        conv.add("Pa\u00B7s", 1.0);
        conv.add("P (poise)", 1e-1);
        conv.add("custom", 1.0);
        conversions.add(conv);

        // Create the volume conversion menu
        conv = new Conversion("Volume");
        conv.add("m\u00B3", 1.0);
        conv.add("cm\u00B3", 1e-6);
        conv.add("L (liter)", 1e-3);
        conv.add("ft\u00B3 (cubic foot)", 0.028316846592);
        conv.add("in\u00B3 (cubic inch)", 1.6387064e-5);
        conv.add("gal (US liquid gallon)", 3.785411784e-3);
        conv.add("qt (US liquid quart)", 9.46352946e-4);		// 1/4 gal
        conv.add("pt (US liquid pint)", 4.73176473e-4);		// 1/2 qt
        conv.add("bbl (oil barrel)", 0.158987294928);		// 42 US gal
        conv.add("yd\u00B3 (cubic yard)", 0.764554857984);
        conv.add("km\u00B3", 1e9);
        conv.add("mile\u00B3", 4168181825.4405794);
        conv.add("mm\u00B3", 1e-9);
        conv.add("custom", 1.0);
        conversions.add(conv);
    }

    //////////////////////////
    // Set the active conversion
    public void setActiveConversion(Conversion conv) {
        // Set the active conversion and change the main form's caption.
        activeConversion = conv;
        // Uses mainForm directly, so the form must already exist; initialize ensures this through
        // setupFields.
        mainForm.setTitle("ValriLin - " + activeConversion.getName());

        // The first scan passes the Conversion itself under the conversion name, the key where
        // updateUnitDefinition stores edited units. The loop then assigns default units, and the
        // second scan passes this object as sink under the "-display" key, so stored field choices
        // in handleData replace those defaults.
        try {
            // Scan for previous units in the record store
            settings.scanRecordStore(activeConversion.getName(), activeConversion);
	
            // Set the units and fields
            for (int i = 0; i < FIELDCOUNT; i++) {
                // Fields get units in list order, and when a conversion has fewer units than
                // fields the rest repeat the last one. Example: Viscosity has 3 units, so fields 0
                // to 2 get units 0 to 2 and fields 3 to 5 all share the custom unit.
                int unitIndex = Math.min(i, activeConversion.size() - 1);
                units[i] = activeConversion.unitAt(unitIndex);
                fields[i].setLabel(units[i].getName());
                // Values from the previous conversion are cleared because they no longer match the
                // labels.
                fields[i].setString("");
            }

            // Scan the RMS for the data on which fields to display.
            settings.scanRecordStore(activeConversion.getName() + "-display", this);
        }
        catch (Exception ex) {
            // A failure in either scan or in the loop shows the exception message, possibly with
            // only some fields updated.
            getErrorForm().setString(ex.getMessage());
            switchDisplayable(null, errorForm);  
        }
    }

    ////////////////////////////////
    // Update the current unit definition from the unit editor fields.
    public void updateUnitDefinition() {
        // fieldUnitName is used directly; it exists because Apply changes is only reachable from
        // the editor built by getUnitEditorForm.
        String name = fieldUnitName.getString().trim();
		
        // Return if the user entered an empty name.
        if (name.length() == 0) {
            // setCurrentItem moves focus to the offending field, so the error alert is shown with
            // the editor as predecessor.
            getDisplay().setCurrentItem(fieldUnitName);
            getErrorForm().setString("A unit must have a name");
            switchDisplayable(null, errorForm);
            return;
        }

        // Try to parse the floating-point representation of the factor.
        double factor;
        double offset;
        try {
            // Double.valueOf throws NumberFormatException for text such as "abc" or an empty
            // field.
            factor = Double.valueOf(fieldFactor.getString()).doubleValue();
        }
        catch (Exception ex) {
            getDisplay().setCurrentItem(fieldFactor);
            getErrorForm().setString("Not a valid floating-point value");
            switchDisplayable(null, errorForm);
            return;
        }

        // Try to parse the floating-point representation of the offset value.
        try {
            // Parsed the same way, so an empty offset is rejected and 0 must be typed for none.
            offset = Double.valueOf(fieldOffset.getString()).doubleValue();
        }
        catch (Exception ex) {
            getDisplay().setCurrentItem(fieldOffset);
            getErrorForm().setString("Not a valid floating-point value");
            switchDisplayable(null, errorForm);
            return;
        }
		
        // Only update and persist the unit if some value has changed.
        if (!(units[modIndex].getName().equals(name) && units[modIndex].getFactor() == factor && units[modIndex].getOffset() == offset)) {
            // Changes the Unit object in place, so every field holding the same object sees the
            // new values.
            units[modIndex].setName(name);
            units[modIndex].setFactor(factor);
            units[modIndex].setOffset(offset);
			
            // Refresh the labels of the fields.
            for (int i = 0; i < FIELDCOUNT; i++) {
                // Compared by reference: when several fields share one Unit, as in the Viscosity
                // example, each of them gets the new label.
                if (units[i] == units[modIndex]) {                
                    fields[i].setLabel(name);
                }
            }
			
            // Stored under the conversion name with the unit's id as record id and the unit's own
            // byte form, the key that setActiveConversion's first scan reads.
            try {
                // Save the new changes to the RMS
                settings.persistData(activeConversion.getName(), units[modIndex].getId(), units[modIndex].persist());
            }
            catch (Exception ex) {
                getErrorForm().setString("Could not persist the data");
                switchDisplayable(null, errorForm);
                return;
            }
        }
        // Also reached when nothing changed, so Apply changes without edits just closes the
        // editor.
        switchDisplayable(null, mainForm);
    }
	
    public Display getDisplay() {
        // Display.getDisplay returns the single Display belonging to this MIDlet.
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        // setCurrent(null) asks the device to move the application to the background; the map
        // gains no entry because nextDisplayable is null.
        switchDisplayable (null, null);
        // destroyApp saves the active conversion before calling notifyDestroyed.
        destroyApp(true);
	}

    public void startApp() {
        // paused tells a resume after pauseApp apart from the first start, so initialize runs only
        // once.
        if (paused) {
            resumeMIDlet ();
        } else {
            initialize ();
            startMIDlet ();
        }
		
        paused = false;
    }

    public void pauseApp() {
        paused = true;
        // notifyPaused tells the application manager that the MIDlet has entered the paused state.
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Saves the index that initialize reads on the next start; a failure is ignored so
        // notifyDestroyed still runs.
        try {
            // Write the ID of the selected conversion to the record store.
            settings.setInt("General", SID_LASTCONV, conversions.indexOf(activeConversion));
        }
        catch (Exception ex) {}
        notifyDestroyed();
    }

    /**
     * Called by the main form when a field's text changes; it sets modIndex to that field and
     * rewrites every other field.
     */
    public void itemStateChanged(Item item) {
	double val;

	// Clear all fields if the changed field is empty.
	if ((item instanceof TextField) && ((TextField)item).getString().trim().length() == 0) {
	    // A blank field clears all six fields and leaves modIndex unchanged.
	    for (int i = 0; i < FIELDCOUNT; i++) {
	        fields[i].setString("");
            }
	    return;
	}

	// Get the index of the field where the item has changed.
	for (modIndex = 0; fields[modIndex] != item; modIndex++);

	// Try to parse the value.
	try {
            // The reference scan above finds the edited field among the six on the main form;
            // modIndex also tells the later field commands which unit to act on. Text like "1e3"
            // parses to 1000.0, while partial input such as "1e" fails.
            val = Double.valueOf(((TextField)item).getString()).doubleValue();
	}
	catch (Exception ex) {
            // On a parse error every other field shows the exception message instead of a number,
            // and the edited field keeps its text.
            for (int i = 0; i < FIELDCOUNT; i++) {
        	if (i != modIndex) {
                    fields[i].setString(ex.getMessage());
                }
            }
            return;
	}

	for (int i = 0; i < FIELDCOUNT; i++) {
            if (i != modIndex) {
                // Each other field gets the value converted by Unit.convert from the edited
                // field's unit into its own, formatted by String.valueOf.
                fields[i].setString(String.valueOf(Unit.convert(val, units[modIndex], units[i])));
            }
	}
    }

    // Handler for the field commands
    public void commandAction(Command com, Item item) {
	// Item commands come only from the six fields, so this reference scan finds the commanding
	// field and stores it in modIndex for the selector or editor that opens next.
	for (modIndex = 0; fields[modIndex] != item; modIndex++);
            if (com == unitSelectCommand) {
            	// The list is rebuilt after modIndex is set because it preselects that field's
            	// unit.
            	initUnitSelectorForm();
                switchDisplayable(null, getUnitSelectorForm());
            } else if (com == unitEditCommand) {
                getFieldUnitName().setString(units[modIndex].getName());
                // String.valueOf writes the double in Java form, for example "1.0E-6" for the µm
                // factor, which Double.valueOf in updateUnitDefinition parses back to the same
                // value.
                getFieldFactor().setString(String.valueOf(units[modIndex].getFactor()));
                getFieldOffset().setString(String.valueOf(units[modIndex].getOffset()));
                switchDisplayable(null, getUnitEditorForm());
            } else if (com == unitResetCommand) {
                try {
                    // Only the stored record for this unit is removed; the Unit in memory keeps
                    // its edited values, so the notice says the reset shows after a restart. The
                    // shared info alert keeps the title and image of its last use.
                    settings.deleteRecord(activeConversion.getName(), units[modIndex].getId());
					getInfoForm().setString("The change will take effect after you restart the application.");
                    switchDisplayable(null, getInfoForm());
                }
                catch (Exception ex) {
                    getErrorForm().setString("Could not persist the data");
                    switchDisplayable(null, errorForm);
                }
            }
		}
	
    ////////////////////////////////////////////
    // The RecordSink handler
    ////////////////////////////////////////////

    public void handleData(byte[] data) throws IOException {
    	// Only two-byte records in the {field, unit} form written by unitSelectorFormAction are
    	// applied; other lengths are skipped.
    	if (data.length != 2) return;

    	int fieldIndex = data[0];
    	// Field indices from six upward are ignored.
    	if (fieldIndex >= FIELDCOUNT) return;

    	int unitIndex = data[1];
    	// Checked against the active conversion, whose name prefixed the key of the scan that
    	// delivers this data.
    	if (unitIndex >= activeConversion.size()) return;

    	// Replaces the default unit that setActiveConversion assigned to this field.
    	units[fieldIndex] = activeConversion.unitAt(unitIndex);
    	fields[fieldIndex].setLabel(units[fieldIndex].getName());
    }
}
