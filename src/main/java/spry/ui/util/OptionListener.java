/*
 * Keeps an Options menu in step with NewOptionsManager by emptying and rebuilding it each time the
 * menu is opened. Boolean options become check box items whose label is the option name, and
 * toggling one writes the new value back through actionPerformed. Options with contexts go into
 * one submenu per context, sorted alongside the names of options that have none. Below a separator
 * come fixed items that open configuration dialogs, set the database location, enter an optional
 * Cpk goal, choose a rules file, and log all option values. chooseRulesFile reads a CSV or JSON
 * RuleSet and stores both the rules and the file.
 */
package spry.ui.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import spry.model.BasicSummary;
import spry.model.rules.RuleSet;
import spry.output.DatabaseConnectionManager;
import spry.ui.pro.chart.EditCustomChartListDialog;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;
import spry.util.NewOption;
import spry.util.NewOptionsManager;

@SuppressWarnings("serial")
public class OptionListener implements ActionListener, MenuListener {

    private NewOptionsManager opMgr = NewOptionsManager.getInstance();
    private static Logger logger = Logger.getLogger("spry.ui");
    
    /**
     * A null menu is accepted; then no listener is registered and menuSelected does nothing.
     */
    public OptionListener(JMenu menu) {
        optionsMenu = menu;
        if (menu != null) {
            menu.addMenuListener(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The source is cast to a check box item as added by addOptionToMenu, and its text is used
        // as the option key.
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
        String itemName = item.getText();
        if (item.isSelected()) {
            opMgr.setOption(itemName, Boolean.TRUE);
        } else {
            opMgr.setOption(itemName, Boolean.FALSE);
        }
    }


    /**
     * Options whose value is not a Boolean get no menu item.
     */
    public void addOptionToMenu(JComponent menu, String option) {
    	Object value = opMgr.getOption(option);
    	if (value instanceof Boolean) {
    		JCheckBoxMenuItem item = new JCheckBoxMenuItem(option);
    		item.setSelected(value == Boolean.TRUE); 
    		menu.add(item);
    		item.addActionListener(this);
    	}
    }
    
    private JMenu optionsMenu;


    @Override
    public void menuCanceled(MenuEvent me) {
    }

    @Override
    public void menuDeselected(MenuEvent me) {
    }

    @Override
    public void menuSelected(MenuEvent me) {
        if (optionsMenu != null) {
            // Clearing first keeps repeated openings from duplicating items.
            optionsMenu.removeAll();
            
            NewOptionsManager opMgr = NewOptionsManager.getInstance();
            List<String> optionList = Lists.newArrayList(opMgr.getOptions());
            Collections.sort(optionList);
            Collection<NewOption> options = opMgr.getAllOptions();
            
            // handles the case of sub menus for options
            Map<String, JMenu> subMenus = Maps.newTreeMap();
            // Context names and names of options without contexts share one list so they sort
            // together; for example contexts "Charts" and options "Alpha" and "Zeta" give the
            // order Alpha, Charts, Zeta.
            List<String> combinedNames = Lists.newArrayList();
            combinedNames.addAll(opMgr.getOptionContexts());
            
            // An option with several contexts is added to each context's submenu, so it appears
            // once per context; each submenu is created on first use and kept in the map.
            for (NewOption nextOption : options) {
            	if (nextOption.getContexts() == null) {
            		combinedNames.add(nextOption.getName());
            	} else {
            		for (String context : nextOption.getContexts()) {
            			JMenu subMenu =  subMenus.get(context);
            			if (subMenu == null) {
            				subMenu = new JMenu(context);
            				subMenus.put(context, subMenu);
            			}
            			addOptionToMenu(subMenu, nextOption.getName());
            		}
            	}
            }
            
            Collections.sort(combinedNames);
            for (String name: combinedNames) {
            	// A name with a submenu adds that submenu; any other name goes through
            	// addOptionToMenu, which skips it unless it is a Boolean option.
            	JMenu subMenu = subMenus.get(name);
            	if (subMenu == null) {
            		addOptionToMenu(optionsMenu, name);
            	} else {
            		optionsMenu.add(subMenu);
            	}
            }
            
            // Separates the generated option items from the fixed commands below.
            optionsMenu.addSeparator();
            
            //- PAT Limits Configuration
            JMenuItem pat = new JMenuItem("PAT Limits Configuration");
            pat.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                        // The boolean argument is true for PAT limits and false for the sanity
                        // limits item below.
                        new PatLimitPreferencesDialog("Define PAT Limit Preferences", true);
                }
            });
            
            //- Sanity (Outlier) Limits Configuration
            JMenuItem sanity = new JMenuItem("Sanity (Outlier) Limits Configuration");
            sanity.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                        new PatLimitPreferencesDialog("Define SANITY Limit Preferences", false);
                }
            });
            
            //- Test Stage/Test Step configuration
            JMenuItem testStepStage = new JMenuItem("Test Stage and Test Step Configuration");
            testStepStage.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                        new RetestMergePreferencesDialog();
                }
            });
            
            //- Storage Location for Database Configuration
            final JMenu dbLoc = new JMenu("Set Storage Location for Database");  
            
            	//-- SQLLite Database Storage Location Menu Item
            	JMenuItem sqlliteLoc = new JMenuItem("Set Storage Location for Sqlite Database File");
            	dbLoc.add(sqlliteLoc);
            	// The current location, if non-empty, is used as the chooser's starting folder;
            	// otherwise none is given.
            	sqlliteLoc.addActionListener(event -> {
            			Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
                        String title = "Choose the folder to store the database";
                        String dirName = DatabaseConnectionManager.getInstance().getLocationValue();
                        File currentDir = null;
                        if (dirName != null && !dirName.isEmpty()) {
                        	currentDir = new File(dirName);
                        } 
                        DialogUtils.getDirectoryPreference(currentDir, title, dir -> {
                            // Only the first chosen directory is used, and the open connection is
                            // closed before the new location is set; an empty result changes
                            // nothing.
                            if (dir.length > 0) {
                            	DatabaseConnectionManager.getInstance().close();
                                DatabaseConnectionManager.getInstance().setLocationValue(dir[0].getAbsolutePath());
                            }
                        });
            	});
             	//-- Postgres Database Connection Details Item
            	JMenuItem postgresLoc = new JMenuItem("Set Postgresql DB Location");
            	postgresLoc.addActionListener(event -> { 
            			@SuppressWarnings("unused")
            			PostgresConfigDialog dialog = new PostgresConfigDialog();
            	});
            	dbLoc.add(postgresLoc);
            
        	// Customize Test Condition Key
            JMenuItem cond = new JMenuItem("Customize Test Condition Key");
            cond.addActionListener( ae -> {
            		@SuppressWarnings("unused")
            		ConditionKeyDialog dialog = new ConditionKeyDialog();
            });
           

            // The order of these adds is the order in the menu, followed by the custom chart item,
            // the optional Goal Cpk item, the database submenu and the rules file item.
            optionsMenu.add(pat);
            optionsMenu.add(sanity);
            optionsMenu.add(testStepStage);
            optionsMenu.add(cond);
            
            
            // Add Customized Charts menu selection
            JMenuItem editReports = new JMenuItem("Edit Custom Chart List");
            optionsMenu.add(editReports);
            
            // The Goal Cpk item appears only if this option is true when the menu is opened.
            if (opMgr.optionIsTrue("Include Goal Cpk in TestStatsTable When Set")) {
            	JMenuItem desiredCpk = new JMenuItem("Goal Cpk");
            	desiredCpk.addActionListener(ae -> {
            		Preferences prefs = Preferences.userNodeForPackage(BasicSummary.class);
                    double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
                    String input = JOptionPane.showInputDialog(optionsMenu, "Enter Cpk Goal", Double.toString(cpkGoal));
                    // A cancelled or empty input changes nothing; "1.33" sets the goal to 1.33,
                    // while "abc" shows "abc is not a valid cpk" and keeps the old goal.
                    if (input != null && !input.isEmpty()) {
                        try {
                            double value = Double.parseDouble(input);
                            ApplicationSettings.getInstance().setCpkGoal(value);
                        } catch (NumberFormatException nfe) {
                            JOptionPane.showMessageDialog(optionsMenu, input + " is not a valid cpk");
                        }

                    }
            	});
            	optionsMenu.add(desiredCpk);
            } // cpk
            
            optionsMenu.add(dbLoc);
            
            JMenuItem rulesFile = new JMenuItem("Set Value Transformation Rules File");
            rulesFile.addActionListener(
            		event -> OptionListener.this.chooseRulesFile());
            optionsMenu.add(rulesFile);
            
            editReports.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    new EditCustomChartListDialog();
                }
            });
            optionsMenu.addSeparator();
            // Option values are written to the "spry.reader.stdf" logger.
            optionsMenu.add(new AbstractAction("Log Option Values") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    NewOptionsManager.getInstance().logOptions(
                            Logger.getLogger("spry.reader.stdf"));
                }
            });
        }
    }
    
    /**
     * Shows a single-file chooser, starting at the current rules file when one is set, and on
     * approval reads rules by extension and stores them.
     */
    public void chooseRulesFile() {
        // pops up a JFileChooser, then sets the current rules and the current rules file
          JFileChooser chooser = SafeFileChooser.create();
          chooser.setMultiSelectionEnabled(false);
          
          File current = NewOptionsManager.getInstance().getCurrentRulesFile();
          if (current != null) {
        	  SafeFileChooser.setCurrentDirectory(chooser, current.getParentFile());
        	  chooser.setSelectedFile(current);
          }
          
          // The filter offers files with CSV or JSON extensions.
          chooser.setFileFilter(new FileNameExtensionFilter("JSON or CSV", "CSV", "JSON"));
          int loadOption = chooser.showOpenDialog(null);
          File input = null;
          if (loadOption == JFileChooser.APPROVE_OPTION) {
              input = chooser.getSelectedFile();
              try {
            	  String extension = FileUtils.getExtension(input);
            	  RuleSet rules = null;
            	  // The extension is compared case-insensitively, so "rules.JSON" is read with
            	  // readFromJson; any other type is logged and nothing is stored.
            	  if (extension.equalsIgnoreCase("csv")) {
            		  rules = RuleSet.readFromCsv(input);
            	  } else if (extension.equalsIgnoreCase("json")) {
            		  rules = RuleSet.readFromJson(input);
            	  } else {
            		  logger.warning("Cannot read or store rules from files of type " + extension);
            	  }
            	  // Rules and file are set together only after a successful read; an IOException
            	  // leaves both unchanged.
            	  if (rules != null) {
            		  NewOptionsManager.getInstance().setCurrentRules(rules);
            		  NewOptionsManager.getInstance().setCurrentRulesFile(input);
            	  }
              } catch (IOException io) {
                  logger.warning(io.toString() + " in chooseRulesFile");
                  io.printStackTrace();
              }
          }
          
    }
}
