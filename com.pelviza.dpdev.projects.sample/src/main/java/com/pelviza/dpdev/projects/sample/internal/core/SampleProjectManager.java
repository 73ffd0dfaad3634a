package com.pelviza.dpdev.projects.sample.internal.core;

import com.pelviza.dpdev.DPDevPlugin;
import com.pelviza.dpdev.projects.sample.DpDevPrjSamplesPlugin;
import com.pelviza.dpdev.projects.sample.core.IDPDEVSample;
import com.pelviza.dpdev.projects.sample.core.IDPDEVSampleCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Main access point to the sample program framework<br>
 * <p>
 * Loads sample category and sample program definitions.
 *
 */
public class SampleProjectManager extends PlatformObject {
	/**
	 * The list of all sample projects known to this plug-in.
	 */
	private List<IDPDEVSample> fAllSamples = null;
	/**
	 * The list of all sample categories known to this plug-in.
	 */
	private List<IDPDEVSampleCategory> fAllCategories = null;

	/**
	 * Initialize the list of sample categories if it has not yet been done.
	 */
	private synchronized void initializeCategoryList() {
		// Loaded once on first use; synchronized so concurrent callers do not build the list
		// twice. Categories and samples share one extension point and are told apart by element
		// name.
		if (fAllCategories == null) {
			IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
					.getExtensionPoint(
							"com.pelviza.dpdev.projects.sample",
							"dpdevSample");
			IConfigurationElement[] infos = extensionPoint
					.getConfigurationElements();

			fAllCategories = new ArrayList<IDPDEVSampleCategory>(infos.length);

			for (int i = 0; i < infos.length; i++) {
				IConfigurationElement configurationElement = infos[i];

				// Elements with any other name, such as "sample", are left to
				// initializeSampleTypesList.
				if (configurationElement.getName().equals("category")) {
					DPDEVSampleCategory category = new DPDEVSampleCategory(
							configurationElement);
					fAllCategories.add(category);
				}
			}
		}
	}

	/**
	 * Initialize the list of all sample programs if it has not yet been done.
	 */
	private synchronized void initializeSampleTypesList() {
		// Same once-only lazy load as the category list, keeping only "sample" elements.
		if (fAllSamples == null) {
			IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
					.getExtensionPoint(
							"com.pelviza.dpdev.projects.sample",
							"dpdevSample");
			IConfigurationElement[] infos = extensionPoint
					.getConfigurationElements();

			fAllSamples = new ArrayList<IDPDEVSample>(infos.length);

			for (int i = 0; i < infos.length; i++) {
				IConfigurationElement configurationElement = infos[i];

				if (configurationElement.getName().equals("sample")) {
					DPDEVSample sample = new DPDEVSample(
							configurationElement);
					fAllSamples.add(sample);
				}
			}
		}
	}

	/**
	 * Return a list of sample categories that contain at least one
	 * IDPDEVSample or contain a category that has at least one IDPDEVSample
	 * <p>
	 * If a category does not have an IDPDEVSample and does not have a
	 * Category that has an IDPDEVSample then it should be removed from the list
	 *
	 * @return List of IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonSampleCategories() {
		// An empty platform string turns off platform filtering in every query below.
		return this.getPythonSampleCategories("");
	}

	/**
	 * Return a list of sample categories that contain at least one
	 * IDPDEVSample or contain a category that has at least one IDPDEVSample
	 * <p>
	 * If a category does not have an IDPDEVSample and does not have a
	 * Category that has an IDPDEVSample then it should be removed from the list
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonSampleCategories(String platform) {
		initializeCategoryList();
		ArrayList<IDPDEVSampleCategory> pythonCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = fAllCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			// A category is kept when it holds a listed sample directly or through any nested
			// category, so empty branches disappear.
			if (getPythonProjectsInCategory(category.getIdentifier(), platform)
					.size() > 0
					|| getPythonCategoriesInCategory(
							category.getIdentifier(), platform) .size() > 0) {
				pythonCategories.add(category);
			}
		}

		return pythonCategories;
	}

	/**
	 * Return a list of sample categories that contain at least one
	 * IDPDEVSample or contain a category that has at least one IDPDEVSample
	 * <p>
	 * If a category does not have an IDPDEVSample and does not have a
	 * Category that has an IDPDEVSample then it should be removed from the list
	 *
	 * @return List of IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaSampleCategories() {
		return this.getDiaSampleCategories("");
	}

	/**
	 * Return a list of sample categories that contain at least one
	 * IDPDEVSample or contain a category that has at least one IDPDEVSample
	 * <p>
	 * If a category does not have an IDPDEVSample and does not have a
	 * Category that has an IDPDEVSample then it should be removed from the list
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaSampleCategories(String platform) {
		initializeCategoryList();
		ArrayList<IDPDEVSampleCategory> diaCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = fAllCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			if (getDiaProjectsInCategory(category.getIdentifier(), platform)
					.size() > 0
					|| getDiaCategoriesInCategory(category.getIdentifier(), platform).size() > 0) {
				diaCategories.add(category);
			}
		}

		return diaCategories;
	}


	/**
	 * Return a list of sample categories that have a category of '' or
	 * have a category that can not be found.
	 *
	 * @return List of Python IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonParentSampleCategories() {
		return this.getPythonParentSampleCategories("");
	}

	/**
	 * Return a list of sample categories that have a category of '' or
	 * have a category that can not be found.
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Python IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonParentSampleCategories(String platform) {
		List<IDPDEVSampleCategory> pythonCategories = getPythonSampleCategories(platform);
		ArrayList<IDPDEVSampleCategory> pythonParentCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = pythonCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();

			// A category counts as top level when it has no parent, or when its parent is not
			// itself a Python category (for instance because that parent holds no Python samples).
			// The parent lookup ignores the platform.
			if (category.getCategory() == null ||
					category.getCategory().length() == 0 ||
					getPythonSampleCategory(category.getCategory()) == null) {

				pythonParentCategories.add(category);
			}
		}

		return pythonParentCategories;
	}

	/**
	 * Return a list of sample categories that have a category of '' or
	 * have a category that can not be found.
	 *
	 * @return List of Dia IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaParentSampleCategories() {
		return this.getDiaParentSampleCategories("");
	}

	/**
	 * Return a list of sample categories that have a category of '' or
	 * have a category that can not be found.
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Dia IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaParentSampleCategories(String platform) {
		List<IDPDEVSampleCategory> diaCategories = getDiaSampleCategories(platform);
		ArrayList<IDPDEVSampleCategory> diaParentCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = diaCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();

			// Same rule as for Python, checked against the Dia categories.
			if (category.getCategory() == null ||
					category.getCategory().length() == 0 ||
					getDiaSampleCategory(category.getCategory()) == null) {

				diaParentCategories.add(category);
			}
		}

		return diaParentCategories;
	}
	/**
	 * Return a list of Python IDPDEVSamples that have no category
	 * (null or '').
	 *
	 * @return List of Python IDPDEVSamples's
	 */
	public List<IDPDEVSample> getPythonSampleWithNoCategory() {
		return this.getPythonSampleWithNoCategory("");
	}

	/**
	 * Return a list of Python IDPDEVSamples that have no category
	 * (null or '').
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Python IDPDEVSamples's
	 */
	public List<IDPDEVSample> getPythonSampleWithNoCategory(String platform) {
		ArrayList<IDPDEVSample> pythonSamples = new ArrayList<IDPDEVSample>();
		List<IDPDEVSample> allPythonProjects = getPythonSampleProjects(platform);

		Iterator<IDPDEVSample> samplesIter = allPythonProjects.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			if (sample.exists() && sample.mainFileExists()) {
				// A null or empty category places the sample at top level.
				if (sample.getCategory() == null || sample.getCategory().length() == 0) {
					pythonSamples.add(sample);
				}
			}
		}

		return pythonSamples;
	}

	/**
	 * Return a list of Dia IDPDEVSamples that have no category
	 * (null or '').
	 *
	 * @return List of Dia IDPDEVSamples's
	 */
	public List<IDPDEVSample> getDiaSampleWithNoCategory() {
		return this.getDiaSampleWithNoCategory("");
	}

	/**
	 * Return a list of Dia IDPDEVSamples that have no category
	 * (null or '').
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Dia IDPDEVSamples's
	 */
	public List<IDPDEVSample> getDiaSampleWithNoCategory(String platform) {
		ArrayList<IDPDEVSample> diaSamples = new ArrayList<IDPDEVSample>();
		List<IDPDEVSample> allDiaProjects = getDiaSampleProjects(platform);

		Iterator<IDPDEVSample> samplesIter = allDiaProjects.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			if (sample.exists() && sample.mainFileExists()) {
				if (sample.getCategory() == null || sample.getCategory().length() == 0) {
					diaSamples.add(sample);
				}
			}
		}

		return diaSamples;
	}

	/**
	 * Return the IDPDEVSampleCategory defined by the given id
	 *
	 * @return IDPDEVSampleCategory
	 */
	public IDPDEVSampleCategory getSampleCategory(String id) {
		initializeCategoryList();

		Iterator<IDPDEVSampleCategory> categoryIter = fAllCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			// Ids are compared exactly, and the first match wins if two categories share an id.
			if (category.getIdentifier().equals(id)) {
				return category;
			}
		}

		return null;
	}

	/**
	 * Return the Python IDPDEVSampleCategory defined by the given id
	 *
	 * @return IDPDEVSampleCategory
	 */
	public IDPDEVSampleCategory getPythonSampleCategory(String id) {
		initializeCategoryList();

		// Only categories holding Python samples for any platform are searched, so the id of a
		// category without them gives null.
		Iterator<IDPDEVSampleCategory> categoryIter = getPythonSampleCategories() .iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			if (category.getIdentifier().equals(id)) {
				return category;
			}
		}

		return null;
	}

	/**
	 * Return the Dia IDPDEVSampleCategory defined by the given id
	 *
	 * @return IDPDEVSampleCategory
	 */
	public IDPDEVSampleCategory getDiaSampleCategory(String id) {
		initializeCategoryList();

		Iterator<IDPDEVSampleCategory> categoryIter = getDiaSampleCategories() .iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			if (category.getIdentifier().equals(id)) {
				return category;
			}
		}

		return null;
	}

	/**
	 * Return an IDPDEVSample defined by the given id
	 *
	 * @param id
	 * @return IDPDEVSample
	 */
	public IDPDEVSample getSampleProject(String id) {
		initializeSampleTypesList();

		Iterator<IDPDEVSample> samplesIter = fAllSamples.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			// Any type matches, but only when the template and main file exist on disk. Otherwise
			// null is returned, just as for an unknown id.
			if (sample.exists() && sample.mainFileExists() && sample.getIdentifier().equals(id)) {
				return sample;
			}
		}

		return null;
	}

	/**
	 * Return a list of Python IDPDEVSample's
	 *
	 * @return List of Python IDPDEVSample's
	 */
	public List<IDPDEVSample> getPythonSampleProjects() {
		return this.getPythonSampleProjects("");
	}

	/**
	 * Return a list of Python IDPDEVSample's
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Python IDPDEVSample's
	 *
	 */
	public List<IDPDEVSample> getPythonSampleProjects(String platform) {
		initializeSampleTypesList();
		ArrayList<IDPDEVSample> pythonSamples = new ArrayList<IDPDEVSample>();

		Iterator<IDPDEVSample> samplesIter = fAllSamples.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();

			// An empty platform means no platform filtering
			if (!platform.equals("")) {
				// Samples whose template or main file is missing are never listed, whatever the
				// platform.
				if (sample.exists() && sample.mainFileExists()
						&& sample.getType() == IDPDEVSample.PYTHON_PROJECT
						&& sample.isCompatibleWithPlatform(platform))
					pythonSamples.add(sample);
			}
			else {
			    if (sample.exists() && sample.mainFileExists()
				     && sample.getType() == IDPDEVSample.PYTHON_PROJECT)
				      pythonSamples.add(sample);
			}
		}

		return pythonSamples;
	}

	/**
	 * Return a list of Dia IDPDEVSample's
	 *
	 * @return List of Dia IDPDEVSample's
	 */
	public List<IDPDEVSample> getDiaSampleProjects() {
		return this.getDiaSampleProjects("");
	}

	/**
	 * Return a list of Dia IDPDEVSample's
	 *
	 * @param platform Platform compatible with the sample
	 * @return List of Dia IDPDEVSample's
	 */
	public List<IDPDEVSample> getDiaSampleProjects(String platform) {

		initializeSampleTypesList();
		ArrayList<IDPDEVSample> diaSamples = new ArrayList<IDPDEVSample>();

		Iterator<IDPDEVSample> samplesIter = fAllSamples.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			// An empty platform means no platform filtering
			if (!platform.equals("")) {
				if(sample.exists() && sample.mainFileExists()
						&& sample.getType() == IDPDEVSample.DIA_PROJECT
						&& sample.isCompatibleWithPlatform(platform))
						diaSamples.add(sample);
			}
			else {
				if(sample.exists() && sample.mainFileExists()
						&& sample.getType() == IDPDEVSample.DIA_PROJECT )
						diaSamples.add(sample);
				}
		}

		return diaSamples;
	}

	/**
	 * Return a list of Python IDPDEVSample's which belong to the
	 * given category
	 *
	 * @param id The id of the Python Category
	 * @return List of Python IDPDEVSamples's
	 */
	public List<IDPDEVSample> getPythonProjectsInCategory(String id) {
		return this.getPythonProjectsInCategory(id, "");
	}

	/**
	 * Return a list of Python IDPDEVSample's which belong to the
	 * given category
	 *
	 * @param id The id of the Python Category
	 * @param platform Platform compatible with the sample
	 * @return List of Python IDPDEVSamples's
	 */
	public List<IDPDEVSample> getPythonProjectsInCategory(String id, String platform) {
		ArrayList<IDPDEVSample> pySamples = new ArrayList<IDPDEVSample>();
		List<IDPDEVSample> allPySamples = getPythonSampleProjects(platform);

		Iterator<IDPDEVSample> samplesIter = allPySamples.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			String category = sample.getCategory();
			// Samples with no category never match, even when id is empty.
			if (category != null && category.equals(id) )
			  if ( sample.exists() && sample.mainFileExists())
					pySamples.add(sample);
		}

		return pySamples;
	}

	/**
	 * Return a list of IDPDEVSample's which belong to the
	 * given category
	 *
	 * @param id The id of the Dia Category
	 * @return List of IDPDEVSamples's
	 */
	public List<IDPDEVSample> getDiaProjectsInCategory(String id) {
		return this.getDiaProjectsInCategory(id, "");
	}

	/**
	 * Return a list of Dia IDPDEVSample's which belong to the given category
	 *
	 * @param id The id of the Dia Category
	* @param platform Platform compatible with the sample
	 * @return List of IDPDEVSamples's
	 */
	public List<IDPDEVSample> getDiaProjectsInCategory(String id, String platform) {
		ArrayList<IDPDEVSample> diaSamples = new ArrayList<IDPDEVSample>();
		List<IDPDEVSample> allDiaSamples = getDiaSampleProjects(platform);

		Iterator<IDPDEVSample> samplesIter = allDiaSamples.iterator();
		while (samplesIter.hasNext()) {
			IDPDEVSample sample = samplesIter.next();
			String category = sample.getCategory();
			if (category != null && category.equals(id)  )
				 if (sample.exists() && sample.mainFileExists())
					diaSamples.add(sample);
		}

		return diaSamples;
	}

	/**
	 * Return a list of Python IDPDEVSampleCategory's which have the given
	 * category as a parent category
	 *
	 * @param id The id of the parent Python Category
	 * @return List of Python IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonCategoriesInCategory(String id) {
		return this.getPythonCategoriesInCategory(id, "");
	}

	/**
	 * Return a list of Python IDPDEVSampleCategory's which have the given
	 * category as a parent category
	 *
	 * @param id The id of the parent Python Category
	 * @param platform Platform compatible with the sample
	 * @return List of Python IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getPythonCategoriesInCategory(String id, String platform) {
		initializeCategoryList();

		ArrayList<IDPDEVSampleCategory> pythonCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = fAllCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			// Recurses through the parent links; it ends only if no chain of category parents
			// loops back on itself.
			if (category.getCategory() != null && category.getCategory() .equals(id)) {
				// If this category has either IDPDEVSamples or
				// a category with IDPDEVSample's
				if (getPythonProjectsInCategory(category.getIdentifier(), platform).size() > 0
						|| getPythonCategoriesInCategory(category.getIdentifier(), platform) .size() > 0)
					pythonCategories.add(category);
			}
		}

		return pythonCategories;
	}

	/**
	 * Return a list of Dia IDPDEVSampleCategory's which have the given
	 * category as a parent category
	 *
	 * @param id The id of the parent Dia Category
	 * @return List of Dia IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaCategoriesInCategory(String id) {
		return this.getDiaCategoriesInCategory(id, "");
	}

	/**
	 * Return a list of Dia IDPDEVSampleCategory's which have the given
	 * category as a parent category
	 *
	 * @param id The id of the parent Dia Category
	 * @param platform Platform compatible with the sample
	 * @return List of Dia IDPDEVSampleCategory's
	 */
	public List<IDPDEVSampleCategory> getDiaCategoriesInCategory(String id, String platform) {
		initializeCategoryList();

		ArrayList<IDPDEVSampleCategory> diaCategories = new ArrayList<IDPDEVSampleCategory>();

		Iterator<IDPDEVSampleCategory> categoryIter = fAllCategories.iterator();
		while (categoryIter.hasNext()) {
			IDPDEVSampleCategory category = categoryIter.next();
			// Same recursion as the Python variant, so category parent links must not form a cycle
			// here either.
			if (category.getCategory() != null
					&& category.getCategory().equals(id)) {
				// If this category has either IDPDEVSamples or
				// a category with IDPDEVSample's
				if (getDiaProjectsInCategory(category.getIdentifier(), platform).size() > 0
						|| getDiaCategoriesInCategory(category.getIdentifier(),
								platform).size() > 0)
					diaCategories.add(category);
			}
		}

		return diaCategories;
	}

	/**
	 * Clear the list of all sample categories so as to be ready for a new list
	 */
	private void clearAllSampleCategories() {
		// The list is emptied but not reset to null, so after shutdown initialization does not run
		// again and queries find nothing.
		if (fAllCategories != null) {
			fAllCategories.clear();
		}
	}

	/**
	 * Clear the list of all sample programs so as to be ready for a new list
	 */
	private void clearAllSampleProjects() {
		if (fAllSamples != null) {
			fAllSamples.clear();
		}
	}

	/**
	 * Clean up the lists of all sample categories and all sample programs.
	 */
	public void shutdown() {
		clearAllSampleCategories();
		clearAllSampleProjects();
	}

	/**
	 * Copy the files of a sample to the project folder.
	 *
	 * @param projectDir
	 * @param sample
	 */
	public void copyTemplate(String projectDir, IDPDEVSample sample) {
		File templateDir = null;

		// Mirrors the base directory choice in DPDEVSample, so a sample that passes exists() is
		// found here too.
		switch (sample.getType()) {
		case IDPDEVSample.DIA_PROJECT:
			templateDir = new File(DPDevPlugin.completePath(DPDevPlugin.getDefault().getDigiDIADir()) + sample.getTemplatePath());
			break;
		case IDPDEVSample.PYTHON_PROJECT:
		default:
			templateDir = new File(DPDevPlugin.completePath(DPDevPlugin.getDefault().getDPDevDirPreference()) + sample.getTemplatePath());
		}

		// Nothing is copied if the template directory is absent.
		if (templateDir == null || !templateDir.exists() || !templateDir.isDirectory()) {
			return;
		}

		/*
		 * Copy files into queue.
		 */
		ArrayList<File> filesToCopy = new ArrayList<File>();
		// Length of the template root, used to strip it from every queued path. For root "/t/ex"
		// and file "/t/ex/src/a.py" the remainder is "/src/a.py", which is copied to projectDir +
		// "/" + "/src/a.py".
		int rootStringLength = templateDir.getAbsolutePath().length();

			// When sampleFiles is set, only the listed entries are queued and those not found are
			// skipped silently. Otherwise the whole template directory is copied.
			String[] sources = sample.getSourceFiles();

			if (sources != null && sources.length > 0){
				for(int i =0; i < sources.length; i++){
					// Listed entries are resolved against the template directory. An entry may
					// name a folder, which is then copied with its contents.
					File source =  new File(DPDevPlugin.completePath(templateDir.getAbsolutePath()) + sources[i]);
					if (source.exists())
						filesToCopy.add(source);
				}
				// mkdir creates only the last level, so the parent of projectDir must already
				// exist. When the whole template is copied, the destination is created by mkdirs
				// below instead.
				new File(projectDir).mkdir();
			}
			else
				filesToCopy.add(templateDir);

		// The work queue is taken from the front, so the tree is copied level by level; each
		// directory appends its children at the end.
		while (filesToCopy.size() > 0) {
			File fSrc = filesToCopy.remove(0);

			if (fSrc.isDirectory()) {
				// CVS directories are skipped together with all their contents.
				if (!fSrc.getName().equals("CVS")) {

					// For the template root itself the relative part is empty, so the destination
					// is projectDir itself.
					String relativeDir = fSrc.getAbsolutePath().substring(rootStringLength);
					File fDest = new File(projectDir + "/" + relativeDir);
					fDest.mkdirs();
					File[] childFiles = fSrc.listFiles();
					for (int i = 0; i < childFiles.length; i++) {
						filesToCopy.add(childFiles[i]);
					}
				}

			} else if (    !fSrc.getName().equalsIgnoreCase("makefile") && !fSrc.getName().equalsIgnoreCase("Kconfig")   ) {
					String[] parts = fSrc.getName().split("\\.");
					if((parts!=null) && (parts.length>0)) {
						if(parts[parts.length-1].equalsIgnoreCase("mk"))
							continue;
					}
					String relativePath = fSrc.getAbsolutePath().substring(rootStringLength);
					File fDest = new File(projectDir + "/" + relativePath);
					// Files already in the project are never overwritten.
					if (!fDest.exists()) {
						try {
							if (!fDest.getParentFile().exists()) {
								fDest.getParentFile().mkdirs();
							}

							fDest.createNewFile();

							FileInputStream in = new FileInputStream(fSrc);
							try {
								FileOutputStream out = new FileOutputStream(fDest);
								try {
									FileChannel src = in.getChannel();
									FileChannel dest = out.getChannel();
									dest.transferFrom(src, 0, src.size());
								} finally {
									out.close();
								}
							} finally {
								in.close();
							}
						} catch (IOException e) {
							// A failed copy is only logged, and the loop goes on with the
							// remaining files.
							DpDevPrjSamplesPlugin.logWarning("File not copied: "
									+ fSrc.getAbsolutePath(), e);
						}
					}

				}
			}
		}
	}
