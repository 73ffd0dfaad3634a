package com.pelviza.dpdev.diaelements;

import com.pelviza.dpdev.DPDevPlugin;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Label;

/**
 * This class represent the Table Elements settings.
 *
 */
public class TableElementSetting extends ElementSetting {
	/**
	 * Stays 0 until setLabelType is called; validateSetting only asks whether it equals 7.
	 */
	private int labelType;
	private String labelRange;
	private Pattern labelPattern;
	private String labelPatternExample;
	private String defaultLabel;
	private String labelTooltip;
	private Label identifierLabel;
	private ArrayList<String> labelPossibleValues = null; 
	
	/**
	 * Create a new table element setting.
	 * @param parentElement Element which own the setting.
	 * @param hierarchicalCode String representing where the setting is in the 
	 * yaml file. 
	 */
	public TableElementSetting (AbstractYMlElement parentElement, String hierarchicalCode){
		super(parentElement,hierarchicalCode);
	}
	
	public TableElementSetting(String hierarchicalCode, String settingLabel, String settingHelp, 
			String 	settingTooltip, String settingValue, String labelExample, ArrayList<String> possibleValues, int settingType){
			super(hierarchicalCode, settingLabel, settingHelp, settingTooltip, settingValue,labelExample, possibleValues,settingType);
	}
	
	public TableElementSetting(String hierarchicalCode, String settingLabel, String settingHelp, ArrayList<String> possibleValues, int settingType){
		super(hierarchicalCode, settingLabel, settingHelp, possibleValues, settingType);
	}
	
	/**
	 * Return true if the setting have a range of values
	 * @return true if the setting have a range of values, false
	 * otherwise. 
	 */
	public boolean hasLabelRange(){
		// A range that is empty or only whitespace counts as no range, so validation then skips
		// the range check.
		if(labelRange == null || labelRange.trim().length() <= 0){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Set the range of values
	 * @param labelRange String representing the range of values
	 */
	public void setLabelRange(String labelRange){
		this.labelRange = labelRange;
	}
	
	/**
	 * Returns the range of values.
	 * @return String representing the range of values.
	 */
	public String getLabelRange(){
		return labelRange;
	}
	
	/**
	 * Return true if the setting has a pattern
	 * @return true if the settings has a pattern.
	 * false otherwise.
	 */
	public boolean hasLabelPattern(){
		if(labelPattern == null){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Set the pattern of the setting.
	 * @param labelPattern String containing the pattern. 
	 */
	public void setLabelPattern(String labelPattern){
		// The pattern is compiled eagerly, so an invalid expression throws PatternSyntaxException
		// here rather than during validation, and null throws NullPointerException. Once set, the
		// pattern cannot be cleared.
		this.labelPattern = Pattern.compile(labelPattern);
	}
	
	/**
	 * Returns the object representing the setting pattern.
	 * @return Pattern object.
	 */
	public Pattern getLabelPattern(){
		return labelPattern;
	}
	
	/**
	 * Set the example of the pattern of the setting.
	 * @param labelPatternExample String with the pattern example.
	 */
	public void setLabelPatternExample(String labelPatternExample){
		this.labelPatternExample = labelPatternExample;
	}
	
	/**
	 * Returns the example pattern of the setting.
	 * @return String with the pattern example.
	 */
	public String getLabelPatternExample(){
		return labelPatternExample;
	}
	
	/**
	 * Set the default value of the setting.
	 * @param defaultLabel String to store as default.
	 */
	public void setDefaultLabel(String defaultLabel){
		this.defaultLabel = defaultLabel;
	}
	
	/**
	 * Returns the default value of the setting.
	 * @return String with the value of the setting.
	 */
	public String getDefaultLabel(){
		return defaultLabel;
	}

	/**
	 * Set the possible type of the setting
	 * @param labelType int representing the type of setting.
	 */
	public void setLabelType(int labelType){
		this.labelType = labelType;
	}
	
	/**
	 * Returns the type of setting.
	 * @return int with the type of setting.
	 */
	public int getLabelType(){
		return labelType;
	}
	
	/**
	 * Set the tooltip of the setting.
	 * @param labelTooltip String containing the tooltip.
	 */
	public void setLabelTooltip(String labelTooltip){
		this.labelTooltip = labelTooltip;
	}
	
	/**
	 * Returns the tooltip of the setting.
	 * @return String containing the tooltip.
	 */
	public String getLabelTooltip(){
		return labelTooltip;
	}
	
	/**
	 * Set the possible values that the setting could have.
	 * @param labelPossibleValues A list with the possible values.
	 */
	public void setLabelPossibleValues(ArrayList<String> labelPossibleValues){
		// Stores the caller's list itself, so later changes made through either reference are seen
		// by both.
		this.labelPossibleValues = labelPossibleValues;
	}
	
	/**
	 * returns if the setting has possible values
	 * @return true if have possible values, false
	 * otherwise.
	 */
	public boolean hasLabelPossibleValues(){
		if (labelPossibleValues == null || labelPossibleValues.size() <= 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Add a possible value to the setting
	 * @param value
	 */
	public void addLabelPossibleValue(String value){
		// The first value always starts a fresh list; after that, values equal to one already
		// present are dropped.
		if(labelPossibleValues == null){
			labelPossibleValues = new ArrayList<String>();
			labelPossibleValues.add(value);
		}
		else if(!labelPossibleValues.contains(value)){
			labelPossibleValues.add(value);
		}
	}
	
	/**
	 * clears the possible values of the Setting
	 */
	public void clearLabelPossibleValues(){
		// This leaves an empty list rather than null; hasLabelPossibleValues reports false in both
		// cases.
		if(labelPossibleValues!= null){
			labelPossibleValues.clear();
		}
	}

	/**
	 * Return the possible values of the setting.
	 * @return Arraylist with the possible values.
	 */
	public ArrayList<String> getLabelPossibleValues(){
		return labelPossibleValues;
	}
	
	/***
	 * Sets the identifierLabel
	 * @param l
	 */
	public void setIdentifierLabel(Label l){
		identifierLabel = l;
	}
	
	/***
	 * Returns the identifierLabel
	 * @return
	 */
	public Label getIdentifierLabel(){
		return identifierLabel;
	}
	
	/**
	 * Mark the setting label as an error in the configuration page.
	 */
	public void markIdentifierError(){
		// Disposed or hidden labels are skipped, since SWT throws when a disposed widget is
		// styled. This differs from unmarkIdentifierError only in the foreground color index.
		if((identifierLabel != null) && !identifierLabel.isDisposed() && identifierLabel.isVisible()){
			identifierLabel.setBackground(DPDevPlugin.getColor(0));
			identifierLabel.setForeground(DPDevPlugin.getColor(1));
		}
	}
	
	/**
	 *  Unmark the setting label in the configuration page.
	 */
	public void unmarkIdentifierError(){
		if((identifierLabel != null) && !identifierLabel.isDisposed() && identifierLabel.isVisible()){
			identifierLabel.setBackground(DPDevPlugin.getColor(0));
			identifierLabel.setForeground(DPDevPlugin.getColor(2));
		}
	}
	
	/**
	 * Restores the setting value to the default.
	 */
	public void resetToDefaults(){
		// Runs after the superclass reset, so the default label is the value left in place.
		super.resetToDefaults();
		setLabel(getDefaultLabel());
	}
	
	/**
	 * Validate the current label setting. 
	 * @return true if the label is valid, false otherwise.
	 */
	public boolean validateSetting(){
		// Checks run in this order: required, then range, then pattern. They stop at the first
		// failure, so errorMessage holds a single reason. The pattern must match the whole label,
		// not just part of it.
		if(getLabel() == null || getLabel().trim().equals("")){
			errorMessage = "Setting Identifier is required, please fill it.";
			markIdentifierError();
			return false;
		}
		else if(hasLabelRange() && !isValueInRange(getLabelRange(), getLabel(),getLabelType() == 7)){	//type 7: hexadecimal value
			errorMessage = "'" + getLabel() + "' is out of range, please change it. " + getRangeString(getLabelRange());
			markIdentifierError();
			return false;
		}
		else if(hasLabelPattern() && !getLabelPattern().matcher(getLabel()).matches()){
			errorMessage = getLabel() + " has an invalid format. Please, follow this example: " + getLabelPatternExample();
			markIdentifierError();
			return false;
		}
		else{
			// The label is unmarked before the superclass check, so it stays unmarked even if that
			// check returns false.
			unmarkIdentifierError();
			return super.validateSetting();
		}
	}
}
