/*
 * Builds a search form in one of two modes and turns its filled-in values into a search. onShow
 * creates the controls and adds them to a scrollable options panel: mode 1 has name, a checkbox,
 * photo and age combos, a region picker and two text fields; mode 2 has name, first name, last
 * name and city. onCommand validates each non-empty field, then packs the values into a fixed
 * 13-entry argument list and opens SearchResultModule with it. The fields exist only after onShow,
 * and those of the other mode stay null, so each step switches on filterMode before touching them.
 */
import java.util.Vector;

/**
 * Search filter screen.
 */
public final class SearchFilterScreen extends BaseComponent implements EventHandler, Cancellable {

    /**
     * Passed as the screen key by mode; any other type gives null.
     */
    private static final String NEW_FILTER_KEY = "search-filter-".concat("new");

    private static final String FAMILIAR_FILTER_KEY = "search-filter-".concat("familiar");

    /** Lower bounds of the age ranges offered in the filter. */
    private static final int[] THRESHOLDS = { 14, 18, 23, 30, 40, 50, 60 };

    private ComboPicker sizeSlider;

    private ComboBox sizeCombo;

    private ComboBox rangeCombo;

    private CheckBox typeChoice;

    private TextArea priceField;

    private TextArea priceMaxField;

    private TextArea nameField;

    private TextArea firstNameField;

    private TextArea lastNameField;

    private TextArea cityField;

    private final int filterMode;

    private Component contentArea;

    private Panel optionsPanel;

    /** 
     * Constructor.
     */
    public SearchFilterScreen(int type) {
        // Types other than 1 and 2 match no case in onShow, which then adds only the title and an
        // empty panel and looks up both texts with -1.
        super(type == 1 ? NEW_FILTER_KEY : type == 2 ? FAMILIAR_FILTER_KEY : null, new Panel(new BorderLayout()), false);
        this.filterMode = type;
    } 

    public final void onShow() {
        ScrollingLabel label = ActionHandler.buildPageTitle(-1, null);
        container.add("North", label);
        optionsPanel = new Panel(new BoxLayout(2));
        optionsPanel.setScrollable(true);
        container.add("Center", optionsPanel);

        // Created for both modes, but only mode 1 adds it to the panel; mode 2 sets its text
        // without showing it.
        TextArea gotoContentLabel = ActionHandler.createTextArea(null);

        // common controls
        this.nameField = ActionHandler.buildTextField();
        nameField.setTag(AppCore.getInstance().getString(38));
        // Each field's length limit and later validation use the same PhoneValidator index: name
        // 2, the two mode 1 text fields 3 and 4, city 0, first name 5, last name 6.
        nameField.setMaxLength(PhoneValidator.maxLength(2));
        AppCore core = AppCore.getInstance();
        Panel namePanel = ActionHandler.buildFormRow(core.getString(38), nameField, false);

        int resultBanner = -1;
        int searchNotice = -1;
        switch (filterMode) {

        case 1: {
            searchNotice = 349;
            resultBanner = 350;

            this.typeChoice = new CheckBox(AppCore.getInstance().getString(346));
            typeChoice.setChecked(true);
            String optionAny = AppCore.getInstance().getString(345);

            Vector photoCriterion = new Vector();
            photoCriterion.insertElementAt(optionAny, 0);
            photoCriterion.insertElementAt(core.getString(41), 1);
            photoCriterion.insertElementAt(core.getString(42), 2);
            this.sizeCombo = new ComboBox(AppCore.getInstance().getString(34), AppCore.getInstance().getString(32), photoCriterion);
            // Entry 0 means any, 1 and 2 are the two photo choices; the default is 2 when the
            // current chat prefers no photo, otherwise 1.
            sizeCombo.setSelectedIndex(DeviceRegistry.getInstance().getCurrentChat().isNoPhotoDefault() ? 2 : 1);

            Vector ranges = new Vector();
            ranges.addElement(optionAny);
            // Makes the entries after the first: "14-17", "18-22", "23-29", "30-39", "40-49",
            // "50-59", then "60..." is added below, eight entries in all with "any".
            for (int i = 0; i < THRESHOLDS.length - 1; i++) {
                StringBuffer range = new StringBuffer();
                range.append(THRESHOLDS[i]);
                range.append("-");
                range.append(THRESHOLDS[i + 1] - 1);
                ranges.addElement(range.toString());
            }
            ranges.addElement(String.valueOf(THRESHOLDS[THRESHOLDS.length - 1]).concat("..."));
            this.rangeCombo = new ComboBox(AppCore.getInstance().getString(344), AppCore.getInstance().getString(32), ranges);
            rangeCombo.setSelectedIndex(0);

            this.sizeSlider = new ComboPicker("", (byte) 1);
            sizeSlider.setInitialItem(RegionCatalog.getCurrentRegion());

            this.priceField = ActionHandler.buildTextField();
            priceField.setTag(AppCore.getInstance().getString(35));
            priceField.setMaxLength(PhoneValidator.maxLength(3));
            
            this.priceMaxField = ActionHandler.buildTextField();
            priceMaxField.setTag(AppCore.getInstance().getString(351));
            priceMaxField.setMaxLength(PhoneValidator.maxLength(4));
            priceMaxField.setMinRows(3);
            
            // Both modes point this at the name row; focusContent and getChildLayer move focus
            // there.
            this.contentArea = namePanel;

            optionsPanel.addChild(namePanel);
            optionsPanel.addChild(ActionHandler.buildFormRowSingle(typeChoice, true));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(34), sizeCombo, false));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(344), rangeCombo, true));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(37), sizeSlider, false));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(35), priceField, true));
            // The banner sits between the two price rows.
            optionsPanel.addChild(gotoContentLabel);
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(351), priceMaxField, true));
            break;
        }

        case 2: {
            searchNotice = 352;
            resultBanner = 353;

            this.cityField = ActionHandler.buildTextField();
            cityField.setTag(AppCore.getInstance().getString(39));
            cityField.setMaxLength(PhoneValidator.maxLength(0));
            cityField.setConstraints(3);
            this.firstNameField = ActionHandler.buildTextField();
            firstNameField.setTag(AppCore.getInstance().getString(300));
            firstNameField.setMaxLength(PhoneValidator.maxLength(5));
            this.lastNameField = ActionHandler.buildTextField();
            lastNameField.setTag(AppCore.getInstance().getString(301));
            lastNameField.setMaxLength(PhoneValidator.maxLength(6));
            this.contentArea = namePanel;
            
            optionsPanel.addChild(namePanel);
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(300), firstNameField, true));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(301), lastNameField, false));
            optionsPanel.addChild(ActionHandler.buildFormRow(core.getString(39), cityField, true));
            break;
        }
        }
        // Set after the switch because the string ids depend on the mode.
        label.setText(core.getString(searchNotice));
        gotoContentLabel.setText(core.getString(resultBanner));
    }

    public final ActionItem[] getCommands() {
        return new ActionItem[] { new ActionItem(15, 0, 1, this, (byte) 0), ActionFactory.createBack() };
    }

    public final void handleAction(SelectionItem event) {
        // Only the event's column is tested: values from 0 up to the panel's content top plus its
        // preferred height count as a tap on the options; anything else goes to the base handling.
        if (event.getColumn() >= 0 && event.getColumn() < optionsPanel.getContentTop() + optionsPanel.getPreferredHeight()) {
            focusContent();
        } else {
            super.handleAction(event);
        }
    }

    /**
     * Validates the filled-in fields and starts the search.
     */
    public final void onCommand(SelectionItem event, ActionItem command) {
        // Empty fields are skipped; the first non-empty field that fails its validator ends the
        // command with no search started.
        switch (filterMode) {
        case 1: {
            if (!TextUtils.isEmpty(nameField.getText()) && !PhoneValidator.validate(2, nameField)) {
                return;
            }
            if (!TextUtils.isEmpty(priceField.getText()) && !PhoneValidator.validate(3, priceField)) {
                return;
            }
            if (!TextUtils.isEmpty(priceMaxField.getText()) && !PhoneValidator.validate(4, priceMaxField)) {
                return;
            }
            break;
        }
        case 2: {
            if (!TextUtils.isEmpty(nameField.getText()) && !PhoneValidator.validate(2, nameField)) {
                return;
            } 
            if (!TextUtils.isEmpty(firstNameField.getText()) && !PhoneValidator.validate(5, firstNameField)) {
                return;
            } 
            if (!TextUtils.isEmpty(lastNameField.getText()) && !PhoneValidator.validate(6, lastNameField)) {
                return;
            }
            if (!TextUtils.isEmpty(cityField.getText()) && !PhoneValidator.validate(0, cityField)) {
                return;
            }
            break;
        }
        }

        // All start null; only the current mode's case fills its own values, so the other mode's
        // entries are sent as null.
        Boolean photoOnly = null;
        Long photoMin = null;
        Long photoMax = null;
        String title = null;
        String firstName = null;
        String lastName = null;
        String city = null;
        PhoneField color = null;
        Boolean typeValue = null;
        String minPrice = null;
        String maxPrice = null;

        switch (filterMode) {
        case 1: {
            title = nameField.getText();
            typeValue = new Boolean(typeChoice.isChecked());
            // Index 0 sends null for no filter, 1 sends true, 2 sends false.
            switch (sizeCombo.getSelectedIndex()) {
            case 0: photoOnly = null; break;
            case 1: photoOnly = new Boolean(true); break;
            case 2: photoOnly = new Boolean(false); break;
            }
            int selectedRange = rangeCombo.getSelectedIndex();
            Long[] ages;
            // Index 0 sends 14 to 120; 1 to 6 send THRESHOLDS[i - 1] to THRESHOLDS[i], e.g. index
            // 3 sends 23 to 30, one above the shown "23-29"; index 7 sends 60 to 120.
            if (selectedRange == 0) {
                ages = new Long[] { new Long(THRESHOLDS[0]), new Long(120) };
            } else if (selectedRange < THRESHOLDS.length) {
                ages = new Long[] { new Long(THRESHOLDS[selectedRange - 1]), new Long(THRESHOLDS[selectedRange]) };
            } else {
                ages = new Long[] { new Long(THRESHOLDS[THRESHOLDS.length - 1]), new Long(120) };
            }
            photoMin = ages[0];
            photoMax = ages[1];
            color = sizeSlider.getCurrentItem();
            minPrice = priceField.getText();
            maxPrice = priceMaxField.getText();
            break;
        }
       
        case 2: {
            title = nameField.getText();
            firstName = firstNameField.getText();
            lastName = lastNameField.getText();
            city = cityField.getText();
            break;
        }
        }

        // The picked region's name, or an empty string when none is picked or in mode 2.
        String query = color != null ? color.name : "";
        // Entries are positional: city, name, first name, last name, photo, first text field, two
        // nulls, second text field, region, checkbox, age from, age to.
        ItemList args = new ObjectList();
        args.add(city);
        args.add(title);
        args.add(firstName);
        args.add(lastName);
        args.add(photoOnly);
        args.add(minPrice);
        args.add((Object) null);
        args.add((Object) null);
        args.add(maxPrice);
        args.add(query);
        args.add(typeValue);
        args.add(photoMin);
        args.add(photoMax);
        AppCore.getInstance().callback.showScreen(new SearchResultModule(args), false);
    }

    /**
     * A tap on the options keeps the scroll position; the tapped field takes the focus itself.
     * Only a form with nothing focused yet puts the focus on the name row.
     */
    private void focusContent() {
        final Display2 form = contentArea.getComponentForm();
        // Nothing happens while the name row is not in a form or when something in the form
        // already has focus.
        if (form != null && form.getFocused() == null) {
            form.focusComponent(contentArea, false);
        }
    }

    public final Component getChildLayer() {
        // Only keypad navigation gets a child layer, the name row; pointer navigation gets null.
        if (!Platform.isKeypadNavigation()) {
            return null;
        } else {
            return contentArea;
        }
    }

}
