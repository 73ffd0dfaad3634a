package com.pelviza.dpdev.build;

/**
 * This interface contains the IDs related to all the context-sensitive help
 * contexts.
 */
public interface IDPDevContextIds {

    /* All the DP plugin context IDs must start with this PREFIX. */
    final public static String PREFIX = "com.pelviza.dpdev.build.";

    /* Python application wizard IDs: */
    final public static String PYTHON_WIZARD = PREFIX + "python_wizard"; //$NON-NLS-1$
    /**
     * The page-level IDs reuse the wizard's prefix but not its name ("python_name", not
     * "python_wizard_name"), so anything that refers to them must use the string value, not the
     * constant name.
     */
    final public static String PYTHON_WIZARD_NAME = PREFIX + "python_name"; //$NON-NLS-1$
    final public static String PYTHON_WIZARD_DEVICE = PREFIX + "python_device"; //$NON-NLS-1$
    /**
     * The "remote_device_information" suffix is longer than its constant name. Match the string
     * exactly.
     */
    final public static String PYTHON_WIZARD_DEVICE_INFO = PREFIX + "python_remote_device_information"; //$NON-NLS-1$

    /* Dia project wizard IDs: */
    final public static String DIA_WIZARD = PREFIX + "dia_wizard"; //$NON-NLS-1$
    final public static String DIA_WIZARD_NAME = PREFIX + "dia_name"; //$NON-NLS-1$
    final public static String DIA_WIZARD_DEVICE = PREFIX + "dia_device"; //$NON-NLS-1$
    final public static String DIA_WIZARD_DEVICE_INFO = PREFIX + "dia_remote_device_information"; //$NON-NLS-1$

    /**
     * The Dia element wizard pages end in "_page", unlike the project wizard pages above.
     */
    final public static String DIA_ELEMENT_WIZARD = PREFIX + "dia_element_wizard"; //$NON-NLS-1$
    final public static String DIA_ELEMENT_WIZARD_NAME = PREFIX + "dia_element_name_page"; //$NON-NLS-1$
    final public static String DIA_ELEMENT_WIZARD_SETTINGS = PREFIX + "dia_element_settings_page"; //$NON-NLS-1$

    /**
     * The import wizard IDs start with "dia_import_" and drop the "remote_" part, so they do not
     * follow the project wizard pattern.
     */
    final public static String DIA_IMPORT_WIZARD = PREFIX + "dia_import_wizard"; //$NON-NLS-1$
    final public static String DIA_IMPORT_WIZARD_NAME = PREFIX + "dia_import_name"; //$NON-NLS-1$
    final public static String DIA_IMPORT_WIZARD_DEVICE = PREFIX + "dia_import_device"; //$NON-NLS-1$
    final public static String DIA_IMPORT_WIZARD_DEVICE_INFO = PREFIX + "dia_import_device_information"; //$NON-NLS-1$

    final public static String DIA_EXPORT_WIZARD = PREFIX + "dia_export_wizard"; //$NON-NLS-1$
    final public static String DIA_EXPORT_WIZARD_PAGE = PREFIX + "dia_export_page"; //$NON-NLS-1$

    /* Project-properties IDs: */
    final public static String PYTHON_PROJECT_PROPERTIES = PREFIX + "python_project_properties"; //$NON-NLS-1$
    final public static String DIA_PROJECT_PROPERTIES = PREFIX + "dia_project_properties"; //$NON-NLS-1$

    /* Upgrade action ID: */
    final public static String UPGRADE_FULL_DIA_ACTION = PREFIX + "uprade_full_dia"; //$NON-NLS-1$

    /* Build project ID: */
    final public static String BUILD_DIA_PROJECT = PREFIX + "build_dia_project"; //$NON-NLS-1$

    /* Build project ID: */
    final public static String BUILD_PYTHON_PROJECT = PREFIX + "build_python_project"; //$NON-NLS-1$

    /**
     * The package and module wizard IDs have no language part after PREFIX.
     */
    final public static String PACKAGE_WIZARD = PREFIX + "package_wizard"; //$NON-NLS-1$

    final public static String MODULE_WIZARD = PREFIX + "module_wizard"; //$NON-NLS-1$


}
