package app.dalvezo.content

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView

import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataApp
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataAppConfig
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataLanguage
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataVer
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOAlert
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContact
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContactViewModel
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContactViewTemplate
import com.velvetro.ccframework.dalvezo.model.view.DALVEZODataOnboardGroup
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMustacheTemplate
import com.velvetro.ccframework.renbetor.data.encounter.SCETriageOption

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.util.AssetUtil
import app.util.ImageUtil

import app.host2.CCHostActivity

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import app.adapter.ListItem

import org.json.JSONObject

class ApiContentProvider(
    val apiLangCode: String,
    private val ccHost: CCHostActivity
) {
    private val context: Context = ccHost.applicationContext

    // ---------------------------
    // Helper Methods
    // ---------------------------
    private fun readJsonFile(directory: String, fileName: String): JSONObject? {
        return AssetUtil.loadJsonObject(ccHost, directory, fileName, apiLangCode)
    }

    private fun readTextFile(directory: String, fileName: String): String? {
        return AssetUtil.loadTextWithLang(ccHost, directory, fileName, apiLangCode)
    }

    @Throws(IOException::class)
    private fun unzipApiFile(
        inputDirectory: String,
        inputFilename: String,
        outputDirectory: String,
        lang: String
    ) {
        val mInputPath =
            context.filesDir.toString() + File.separator + AssetUtil.localizedPath(
                inputDirectory,
                inputFilename,
                lang
            )

        val mOutputPath =
            context.filesDir.toString() + File.separator + AssetUtil.buildDirectory(
                outputDirectory,
                lang
            )

        Log.e("DALVEZOContentProvider", "unzipApiFile()::mInputPath=$mInputPath")
        Log.e("DALVEZOContentProvider", "unzipApiFile()::mOutputPath=$mOutputPath")

        // First pass: walk the archive through ZipFile
        val inputZipFile =
            openZipArchive(context, inputDirectory, inputFilename, lang)
        // If the archive cannot be opened, the first pass is skipped silently. The second pass
        // then fails to open the same file, logs the error and rethrows it.
        if (inputZipFile != null) {
            val enu = inputZipFile.entries()
            while (enu.hasMoreElements()) {
                val entry = enu.nextElement() as ZipEntry
                // This throws IOException for an entry outside the output directory, which aborts
                // the whole unzip before the second pass runs. The archive is not closed on that
                // path.
                writeZipEntry(inputZipFile, entry, mOutputPath)
            }
        }

        // The second pass fills in the contents of every file entry. The first pass only created
        // directories and empty files, so both passes are needed to get complete output.
        makeDirectory(mOutputPath, "")
        // Second pass: stream the same archive and write the entry contents
        try {
            var fin = FileInputStream(mInputPath)
            var zin = ZipInputStream(fin)
            var ze: ZipEntry?
            while ((zin.nextEntry.also { ze = it }) != null) {
                Log.v("Decompress", "Unzipping " + ze!!.name + " to location " + mOutputPath)
                // Each entry is resolved before it is written. An entry whose name leaves the
                // output directory throws here, and the catch below logs and rethrows it, so the
                // entries after it are never extracted.
                val entryTarget = resolveEntryFile(mOutputPath, ze!!.name)
                if (ze!!.isDirectory) {
                    // This uses the raw entry name rather than entryTarget. It relies on the first
                    // pass having already checked and created the same directory.
                    makeDirectory(mOutputPath, ze!!.name)
                } else {
                    Log.e(
                        "DALVEZOContentProvider",
                        "unzipApiFile()::FileOutputStream path=" + mOutputPath + File.separator + ze!!.name
                    )
                    var fout = FileOutputStream(entryTarget)
                    var buffer = ByteArray(8192)
                    var len = 0
                    while ((zin.read(buffer).also { len = it }) != -1) {
                        fout.write(buffer, 0, len)
                    }
                    fout.close()
                    // closeEntry only runs after a file entry. For directory entries the loop goes
                    // straight to nextEntry, which skips any remaining data on its own.
                    zin.closeEntry()
                }
            }
            zin.close()
        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
            throw e
        }
    }

    /**
     * This method loads the DALVEZO Alert object from the alert json file.
     * Returns null if the alert cannot be read or parsed.
     */
    fun getApiAlert(id: String): DALVEZOAlert? {
        var mApiAlert: DALVEZOAlert? = null

        //load alert from content
        var mAlert: String? = null
        try {
            mAlert = readTextFile("cc", "alert/$id.json")
            Log.i("DALVEZOContentProvider", "getApiAlert: Alert = $mAlert")
            mApiAlert = DALVEZOAlert(ccHost)
            // JSONObject(null) throws when the file is missing. The catch turns that, and any
            // parse error, into a null result.
            mApiAlert.fromJSON(JSONObject(mAlert))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return mApiAlert
    }

    /**
     * This method parses the appConfig json file, falling back to an empty object
     * @return
     */
    val appConfig: DALVEZODataAppConfig
        get() {
            // A missing or unreadable file gives an empty JSONObject, so the getter never returns
            // null.
            val objAppConfig: JSONObject? = readJsonFile("cc", "appConfig.json")
            return DALVEZODataAppConfig(objAppConfig ?: JSONObject())
        }

    /**
     * This method loads the DALVEZODataOnboardGroup model
     * @param id
     * the id of onboard whose model needs to be created
     * @return
     */
    fun getOnboardGroup(id: Int?): DALVEZODataOnboardGroup? {
        // A null id is mapped to onboard group "0" rather than returning null.
        val intId = id ?: 0
        return getOnboardGroup(intId.toString())
    }

    fun getOnboardGroup(id: String): DALVEZODataOnboardGroup? {
        val onboardGroupJson = readTextFile("cc", "onboardGroup/$id.json")

        // Gson returns null for null input, so a missing file yields null here.
        val onboardGroup = Gson()
            .fromJson(onboardGroupJson, DALVEZODataOnboardGroup::class.java)

        Log.i("ONBOARD", "" + Gson().toJson(onboardGroup))

        return onboardGroup
    }

    fun getImage(fileName: String): Bitmap? {
        // Images are read from the language-specific img folder under cc.
        val mFilePath = "cc/$apiLangCode/img/$fileName"
        return ImageUtil.getBitmap(ccHost, mFilePath)
    }

    /**
     * This method will parse the json for desired contact and return a instance of DALVEZOContact model
     * @param contactId - json id
     * @return
     */
    fun getContact(contactId: String?): DALVEZOContact? {
        if (contactId == null) {
            return null
        }
        // A missing file returns null before Gson is reached.
        val contactJSON = readTextFile("cc", "contact/$contactId.json") ?: return null

        return Gson()
            .fromJson(contactJSON, DALVEZOContact::class.java)
    }

    /**
     * This method will load the contact view template data and contact data then create the contact view model
     * which is used to load the contact view
     * @param contactId
     * @param templateId
     * @return
     */
    fun getContactViewModel(contactId: String, templateId: String): DALVEZOContactViewModel? {
        val mContact = getContact(contactId)
        val mContactTemplate = getContactViewTemplate(templateId)
        // Both the contact and the template must load; if either is missing, there is no model.
        if (mContact != null && mContactTemplate != null) {
            return DALVEZOContactViewModel(mContact, mContactTemplate)
        }
        return null
    }

    /**
     * This method will parse the json for desired contact view template and return a instance of DALVEZOContactViewTemplate model
     * @param templateId - json id
     * @return
     */
    fun getContactViewTemplate(templateId: String?): DALVEZOContactViewTemplate? {
        if (templateId == null) {
            return null
        }
        val contactViewJSON = readTextFile("cc", "contactView/$templateId.json") ?: return null

        val template = Gson()
            .fromJson(contactViewJSON, DALVEZOContactViewTemplate::class.java)

        Log.i("TEMPLATE", "" + Gson().toJson(template))

        return template
    }

    fun getMenu(id: Int?): DALVEZOMenu? {
        // A null Int gives null. A null String passed to the other overload would instead look up
        // "menu/null.json".
        return if (id == null) null else getMenu(id.toString())
    }

    fun getMenu(id: String?): DALVEZOMenu? {
        val jsonMenu = readTextFile("cc", "menu/$id.json")
        return Gson().fromJson(jsonMenu, DALVEZOMenu::class.java)
    }

    /**
     * This method will parse the json for desired mustache and return a instance of DALVEZOMustacheTemplate model
     * @param id - json id
     * @return
     */
    fun getMustacheTemplate(id: String): DALVEZOMustacheTemplate? {
        // Gson returns null for null input, so a missing file gives no template.
        val templateJSON = readTextFile("cc", "mustache/$id.json")

        val template = Gson()
            .fromJson(templateJSON, DALVEZOMustacheTemplate::class.java)
        Log.i("TEMPLATE", "" + Gson().toJson(template))

        return template
    }

    // -----------------
    // SCE DATA
    // -----------------
    /**
     * This method parses triageOptions.json and returns the list of triage options
     *
     * @return
     */
    val triageOptions: List<SCETriageOption>?
        get() {
            val mJsonString = readTextFile("cc", "triageOptions.json")
            // The TypeToken keeps the element type, so Gson builds SCETriageOption objects and not
            // generic maps.
            val type = object : TypeToken<ArrayList<SCETriageOption>>() {}.type
            val mJsonMapper = Gson()
            val sceTriageOptions: List<SCETriageOption>? = mJsonMapper.fromJson(mJsonString, type)
            return sceTriageOptions
        }

    /**
     * This method parses the ver.json file and return an instance of DALVEZODataVer
     * @return
     */
    val ver: DALVEZODataVer
        get() {
            // This is the same fallback as appConfig. A missing ver.json yields a DALVEZODataVer
            // built from an empty object.
            val objDALVEZOVer: JSONObject? = readJsonFile("cc", "ver.json")
            return DALVEZODataVer(objDALVEZOVer ?: JSONObject())
        }

    /**
     * This method parses app.json, finds the language for the current language code
     * and builds one list row per available version of that language,
     * marking the row that matches the current version status
     * @return
     */
    val versionRows: ArrayList<ListItem>
        get() {
            val objApp: JSONObject? = readJsonFile("cc", "app.json")
            val mApp = DALVEZODataApp(objApp ?: JSONObject())
            val mAppLang: DALVEZODataLanguage? = mApp.findLanguage(apiLangCode)
            val ver_flag = ccHost.getDalveZoVersion()
            val mCurrentVer = ver
            val currentVerStatus = mCurrentVer.status
            // A mismatch between the host's version flag and ver.json's status is only logged. The
            // rows are still marked using the ver.json status.
            if (ver_flag != mCurrentVer.status) {
                Log.e(
                    "DALVEZOContentProvider",
                    "getApiVersionRows():: ver_flag ($ver_flag) != currentVerStatus($currentVerStatus)"
                )
            }
            // The rows are always added in this order: published, preview, QA, edit.
            val objDALVEZOVerRows = ArrayList<ListItem>()
            // A missing language, or a version number of 0 or less, produces no row. With all four
            // absent the result is an empty list.
            if ((mAppLang?.pub_ver ?: 0) > 0) {
                val pubVer = DALVEZODataVer()
                pubVer.id = mAppLang?.pub_ver ?: 0
                pubVer.status = "70_RELEASED"
                val pubItem = VersionItem("Published " + pubVer.id, pubVer)
                // At most one row is marked current, because the status strings differ. Its label
                // gets the running version appended, for example "Published 12" becomes "Published
                // 12 3.1.4".
                if (currentVerStatus == "70_RELEASED") {
                    pubItem.setCurrent(true)
                    pubItem.setLabel(
                        pubItem.getLabel() + " " + mCurrentVer.major + "." + mCurrentVer.minor + "." + mCurrentVer.rev
                    )
                }
                val li = ListItem(pubItem.getLabel())
                li.data = pubItem
                objDALVEZOVerRows.add(li)
            }
            if ((mAppLang?.prev_ver ?: 0) > 0) {
                val prevVer = DALVEZODataVer()
                prevVer.id = mAppLang?.prev_ver ?: 0
                prevVer.status = "50_CL_QA"
                val prevItem = VersionItem("Preview " + prevVer.id, prevVer)
                if (currentVerStatus == "50_CL_QA") {
                    prevItem.setCurrent(true)
                    prevItem.setLabel(
                        prevItem.getLabel() + " " + mCurrentVer.major + "." + mCurrentVer.minor + "." + mCurrentVer.rev
                    )
                }
                val li = ListItem(prevItem.getLabel())
                li.data = prevItem
                objDALVEZOVerRows.add(li)
            }
            if ((mAppLang?.qa_ver ?: 0) > 0) {
                val qaVer = DALVEZODataVer()
                qaVer.id = mAppLang?.qa_ver ?: 0
                qaVer.status = "30_QA"
                val qaItem = VersionItem("QA " + qaVer.id, qaVer)
                if (currentVerStatus == "30_QA") {
                    qaItem.setCurrent(true)
                    qaItem.setLabel(
                        qaItem.getLabel() + " " + mCurrentVer.major + "." + mCurrentVer.minor + "." + mCurrentVer.rev
                    )
                }
                val li = ListItem(qaItem.getLabel())
                li.data = qaItem
                objDALVEZOVerRows.add(li)
            }
            if ((mAppLang?.edit_ver ?: 0) > 0) {
                val editVer = DALVEZODataVer()
                editVer.id = mAppLang?.edit_ver ?: 0
                editVer.status = "10_EDIT"
                val editItem = VersionItem("Edit " + editVer.id, editVer)
                if (currentVerStatus == "10_EDIT") {
                    editItem.setCurrent(true)
                    editItem.setLabel(
                        editItem.getLabel() + " " + mCurrentVer.major + "." + mCurrentVer.minor + "." + mCurrentVer.rev
                    )
                }
                val li = ListItem(editItem.getLabel())
                li.data = editItem
                objDALVEZOVerRows.add(li)
            }
            return objDALVEZOVerRows
        }

    // Returns the version row marked as current, if any
    val currentVersion: VersionItem?
        get() {
            // This rebuilds the rows on every call, so it re-reads app.json and ver.json each
            // time.
            val objDALVEZOVerRows = versionRows
            val sz = objDALVEZOVerRows.size
            for (i in 0 until sz) {
                val li = objDALVEZOVerRows[i]
                val vi = li.data as VersionItem?
                if (vi != null && vi.isCurrent()) {
                    return vi
                }
            }
            return null
        }

    @Throws(IOException::class)
    fun unzipFile(
        inputDirectory: String,
        inputFilename: String,
        outputDirectory: String
    ) {
        unzipApiFile(inputDirectory, inputFilename, outputDirectory, apiLangCode)
    }

    fun writeFile(directory: String, fileName: String, contents: ByteArray) {
        AssetUtil.writeBytes(ccHost, directory, fileName, apiLangCode, contents)
    }

    fun loadImage(fileName: String, iv: ImageView): Boolean {
        val mFilePath = "cc/$apiLangCode/img/$fileName"
        return ImageUtil.setImage(ccHost, mFilePath, iv)
    }

    fun loadImageWithoutCache(fileName: String, iv: ImageView): Boolean {
        val mFilePath = "cc/$apiLangCode/img/$fileName"
        return ImageUtil.setImage(ccHost, mFilePath, iv, false)
    }

    companion object {

        // Resolves an entry name against the output directory and rejects names that leave it
        @Throws(IOException::class)
        private fun resolveEntryFile(outputDirectory: String, entryName: String): File {
            val base = File(outputDirectory).canonicalFile
            val target = File(base, entryName).canonicalFile
            // Comparing canonical paths rejects entry names that climb out with "..", or that are
            // absolute or reach out through a symlink. The separator suffix stops a sibling like
            // "out2" from passing as inside "out".
            if (target != base && !target.path.startsWith(base.path + File.separator)) {
                throw IOException("Zip entry is outside the target directory: $entryName")
            }
            return target
        }

        private fun ensureDirectory(directory: File) {
            if (directory.exists()) {
                return
            }
            // This fails loudly when the directory cannot be created, so writing never proceeds
            // into a missing parent.
            val wasCreated = directory.mkdirs()
            if (!wasCreated) {
                throw RuntimeException("Cannot create dir $directory")
            }
        }

        private fun makeDirectory(zipPath: String, destName: String?) {
            // This is a no-op if the path is already a directory. The result of mkdirs is ignored,
            // unlike in ensureDirectory.
            val file = File(zipPath + "/" + destName)
            val isDir = file.isDirectory
            if (!isDir) {
                file.mkdirs()
            }
        }

        // Returns null if the archive cannot be opened
        private fun openZipArchive(
            ctx: Context,
            inputDirectory: String,
            inputFilename: String,
            lang: String
        ): ZipFile? {
            val inputPath =
                AssetUtil.localizedPath(inputDirectory, inputFilename, lang)
            var inputZipFile: ZipFile? = null
            try {
                // The path is resolved under filesDir, which matches the input path that the
                // streaming pass uses.
                inputZipFile = ZipFile(File(ctx.filesDir, inputPath))
            } catch (ioe: IOException) {
            }
            return inputZipFile
        }

        // Creates the directory or an empty file for the entry; contents are not copied here
        @Throws(IOException::class)
        private fun writeZipEntry(
            inputZipFile: ZipFile, entry: ZipEntry, outputDirectory: String
        ) {
            if (entry.isDirectory) {
                ensureDirectory(resolveEntryFile(outputDirectory, entry.name))
            } else {
                val entryDestination = resolveEntryFile(outputDirectory, entry.name)
                if (!entryDestination.parentFile.exists()) {
                    ensureDirectory(entryDestination.parentFile)
                }

                var zisInputStream: BufferedInputStream? = null
                val zosOutputStream: BufferedOutputStream
                try {
                    zisInputStream = BufferedInputStream(inputZipFile.getInputStream(entry))
                    zosOutputStream = BufferedOutputStream(
                        FileOutputStream(entryDestination)
                    )
                } catch (e: Throwable) {
                    zisInputStream?.close()
                    throw e
                }
                // Nothing is copied between the streams. The destination file is created, or
                // truncated to zero length, and closed, which leaves the contents to the streaming
                // pass.
                zosOutputStream.flush()
                zosOutputStream.close()
                zisInputStream?.close()
            }
        }
    }
}
