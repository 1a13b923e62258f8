package com.pelladex.intview.extensions.documents.save;

import com.pelladex.docs.client.DocServerClient;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.DocumentWarningException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributeManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.SqlAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Document save manager
 *
 */
public class DocsSaveManager {
  private SqlAgent agent = null;
  /**
   * Stays null when ivdocsave has no row, and every document operation then fails in checkEnv
   * until updateParms supplies parameters.
   */
  private SaveParms parms = null;
  /**
   * Created on first use in sha1 and reused afterwards; digest() resets it after each call.
   */
  private MessageDigest md;
  /**
   * Keyed by the server prefix computed in getDocServerClient, so documents on the same server
   * share one client.
   */
  private Map<String, DocServerClient> docServerClients = new HashMap<>();

  /**
   * Class constructor
   *
   * @param agente Sql agent
   * @param envMgr Environment manager
   */
  public DocsSaveManager(SqlAgent agente, EnvironmentManager envMgr)
      throws IntViewException {
    agent = agente;
    // Parameters are loaded right away, so a failing query makes the constructor throw.
    loadParms(envMgr.getAttribsMgr());
  }

  /**
   * Load saving parameters
   *
   * @param attribs Document attributes manager
   */
  private void loadParms(DocsAttributeManager attribs) throws IntViewException {
    parms = null;
    try {
      ResultSet rs = agent.executeSelect(
          "select * from ivdocsave", false);
      // Only the first row is read; if there are no rows, parms stays null.
      if (rs.next()) {
        parms = new SaveParms();
        parms.setSaveFs(rs.getBoolean("ivdsfssave"));
        String s = rs.getString("ivdsbase");
        // The base path is parsed only when filesystem saving is enabled, so a stored base is
        // ignored while saving is off.
        if (s != null && !s.isEmpty() && parms.isSaveFs()) {
          parms.loadFromFlatPath(s);
        }
        s = rs.getString("ivdsprops");
        if (s != null && !s.isEmpty()) {
          // Attribute names are stored as one colon-separated string, the same format
          // saveAttributes writes back.
          parms.setSaveAttributes(attribs.getAttributesByNames(s.split(":")));
        } else {
          parms.setSaveAttributes(null);
        }
      }
      agent.closeSelect(rs);
      rs.close();
    } catch (IntViewException e) {
      throw (e);
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR,
          Messages.getString("error.extensions.viewsload"), e);
    }
  }

  /**
   * Close manager
   */
  public boolean close() {
    return true;
  }

  /**
   * Update documents save parameters
   *
   * @param newParms New parameters
   * @throws Exception SQL Exception
   */
  public synchronized void updateParms(SaveParms newParms)
      throws Exception {
    String sql = null;
    // Both values are passed through the agent before being put between quotes in the SQL text.
    String p = agent.fixStringSpecialChars(newParms.getFlatPath());
    String attrStr = agent.fixStringSpecialChars(
        saveAttributes(newParms.getSaveAttributes()));
    // An existing parameter set means a row was read, so that row is updated; otherwise a first
    // row is inserted. The update has no where clause and rewrites every row.
    if (parms != null) {
      sql = new StringBuilder("update ivdocsave set ")
          .append("ivdsfssave=").append(Boolean.toString(newParms.isSaveFs()))
          .append(", ").append("ivdsbase").append("='").append(p).append("', ")
          .append("ivdsprops").append("='").append(attrStr).append("'")
          .toString();
    } else {
      sql = new StringBuilder("insert into ivdocsave(")
          .append("ivdsfssave, ivdsbase, ivdsprops")
          .append(") values(")
          .append(Boolean.toString(newParms.isSaveFs())).append(", '")
          .append(p).append("', '").append(attrStr).append("'").append(")")
          .toString();
    }
    agent.executeUpdate(sql);
    // The in-memory parameters are replaced only after the statement succeeds, so a failed update
    // keeps the old ones.
    parms = newParms;
  }

  /**
   * Extract name of selected attributes
   *
   * @param attrs Attributes
   * @return String formatted name
   */
  private String saveAttributes(DocsAttribute[] attrs) {
    if (attrs == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    // Null entries are skipped, so [A, null, B] becomes "A:B", and an empty or null array gives
    // "".
    for (DocsAttribute da : attrs) {
      if (da != null) {
        if (sb.length() > 0) {
          sb.append(":");
        }
        sb.append(da.getAttributeName());
      }
    }
    return sb.toString();
  }

  /**
   * Get sql agent
   *
   * @return Sql agent
   */
  public SqlAgent getAgent() {
    return agent;
  }

  /**
   * Get save parameters
   *
   * @return Save parameters
   */
  public SaveParms getParms() {
    return parms;
  }

  /**
   * Build document store path
   *
   * @param doc Document
   * @param onlyDir True if path has to be without base file name
   * @return Path
   * @throws Exception Exception
   */
  private String buildDocPath(Document doc, boolean onlyDir) throws Exception {
    // The base for the "*DEFAULT" key is used unless the first attribute selects another base
    // below.
    String path = parms.getBasePath("*DEFAULT");
    String base = path;
    boolean first = true;
    DocsAttribute[] attrs = parms.getSaveAttributes();
    // Each save attribute in order adds one directory level, so with attributes A then B the path
    // becomes base/A-value/B-value.
    for (DocsAttribute da : attrs == null ? new DocsAttribute[0] : attrs) {
      String s = (String) doc.getAttributeValues(da.getAttributeName()).stream()
          .map(v -> v.getValue())
          .reduce("", (a, b) -> String.valueOf(a) + b);
      // Multiple values of one attribute are joined and then replaced by their 40-character SHA-1
      // hex, so values ["x","y"] give sha1("xy") instead of "xy".
      if (s != null && !s.isEmpty()
          && doc.getAttributeValues(da.getAttributeName()).size() > 1) {
        s = sha1(s);
      }
      // Only the first attribute may change the base, and only if it is FIXED and its raw value
      // (before the default substitution and fixPath) has its own base path.
      if (first) {
        first = false;
        if (s != null && da.getAttributeType() == AttributeType.FIXED) {
          String p = parms.getBasePath(s);
          if (p != null) {
            path = p;
            base = p;
          }
        }
      }
      // An empty value still creates a directory level, named by the "default.default" message.
      if (s == null || s.isEmpty()) {
        s = Messages.getString("default.default");
      }
      // Characters that are illegal in file names become underscores, for example "a/b:c" becomes
      // "a_b_c", so one value cannot add extra levels.
      s = fixPath(s);
      path = new StringBuilder(path)
          .append(File.separator)
          .append(s)
          .toString();
    }
    // addDoc first calls this with onlyDir true to create the directory, then again without it to
    // get the file path.
    if (!onlyDir) {
      path = new StringBuilder(path)
          .append(File.separator)
          .append(checkDocName(doc.getDocName()))
          .toString();
    }
    // The base itself is compared, not the directory built under it, so any name that resolves
    // outside the base is rejected.
    if (!isInsideBase(String.valueOf(base), path)) {
      throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docadd"), null);
    }
    return path;
  }

  /**
   * Canonical paths resolve ".." and links before the comparison. The trailing separator on the
   * prefix keeps "/docs2/x" from matching base "/docs".
   */
  private boolean isInsideBase(String base, String path) throws IOException {
    String b = new File(base).getCanonicalPath();
    String p = new File(path).getCanonicalPath();
    String prefix = b.endsWith(File.separator) ? b : b + File.separator;
    return p.equals(b) || p.startsWith(prefix);
  }

  /**
   * Check that a document name is a single file name
   *
   * @param name Document name
   * @return Document name
   * @throws DocumentException If name contains path elements
   */
  private String checkDocName(String name) throws DocumentException {
    // Names containing a separator, "." or "..", or any name that File would shorten to a
    // different last element, are rejected so the name stays one entry in the built directory.
    if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
        || name.equals(".") || name.equals("..")
        || !name.equals(new File(name).getName()))) {
      throw new DocumentException(ExceptionType.ERROR,
          String.format(Messages.getString("error.extensions.notafile"), name), null);
    }
    return name;
  }

  /**
   * Fix stored path
   *
   * @param s Path
   * @return Clean path
   */
  private String fixPath(String s) {
    // The pattern covers \ / : * ? " < > |; each match becomes "_".
    return s.replaceAll("[\\\\\\/:*?\\\"<>|]", "_");
  }

  /**
   * Internal method. Encode a string by SHA-1 digest.
   *
   * @param s Base string
   * @return Encoded string
   */
  private synchronized String sha1(String s) {
    if (md == null) {
      try {
        md = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
      }
    }
    // If SHA-1 cannot be obtained, the joined value is returned unhashed and used as the directory
    // name.
    if (md == null) {
      return s;
    }
    md.update(s.getBytes(StandardCharsets.UTF_8));
    byte[] digest = md.digest();
    StringBuilder hexString = new StringBuilder();
    for (byte b : digest) {
      hexString.append(String.format("%02x", b));
    }
    return hexString.toString();
  }

  /**
   * Delete a doc
   *
   * @param doc Document
   * @param control Control interface
   * @return True if succesfull
   * @throws IntViewException IntView Exception
   */
  public synchronized boolean deleteDoc(Document doc, DocSaveCntrl control)
      throws IntViewException {
    // Deleting requires loaded parameters with filesystem saving enabled, even for a remote path.
    checkEnv();
    try {
      // Build file path
      String path = doc.getDocPath();
      // The stored path decides the branch, so a document saved on a server is deleted there
      // whatever the current base is.
      if (isClientServer(path)) {
        return deleteDocClientServer(doc, control, path);
      }
      // Check file to delete
      File f = new File(path);
      if (!f.exists()) {
        String msg = String.format("File inesistente\n%s", path);
        // If control accepts the warning, the method returns false without an exception; otherwise
        // the missing file becomes a warning exception.
        if (control.delWarning(
            String.format("File inesistente\n%s\nContinuare?", path))) {
          return false;
        }
        throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
      }
      if (!f.isFile()) {
        throw new DocumentException(ExceptionType.ERROR,
            String.format(Messages.getString("error.extensions.notafile"), path), null);
      }
      // Try delete
      if (!f.delete()) {
        throw new DocumentException(ExceptionType.ERROR,
            String.format(Messages.getString("error.extensions.delerror"), path), null);
      }
      return true;
    } catch (IntViewException e) {
      throw e;
    } catch (Exception e) {
      throw new DocumentException(ExceptionType.ERROR,
          Messages.getString("error.extensions.docdel"), e);
    }
  }

  /**
   * Add a doc
   *
   * @param doc Document
   * @param control Control interface
   * @return True if succesfull
   * @throws IntViewException IntView Exception
   */
  public synchronized boolean addDoc(Document doc, DocSaveCntrl control)
      throws IntViewException {
    checkEnv();
    try {
      // Build and test file path
      String path = buildDocPath(doc, true);
      if (isClientServer(path)) {
        return addDocClientServer(doc, control, path);
      }
      File f = new File(path);
      // A plain file where the directory should be cannot hold documents.
      if (f.exists() && f.isFile()) {
        throw new DocumentException(ExceptionType.ERROR,
            String.format(Messages.getString("error.extensions.notadir"), path), null);
      }
      // mkdirs creates every missing level of base/attribute directories in one call.
      if (!f.exists() && !f.mkdirs()) {
        throw new DocumentException(ExceptionType.ERROR,
            String.format(Messages.getString("error.extensions.mkdir"), path), null);
      }
      path = buildDocPath(doc, false);
      // Check existing file
      f = new File(path);
      // On an existing file, control decides: refusing throws a warning, accepting deletes the old
      // file before it is rewritten.
      if (f.exists()) {
        String msg = String.format(
            Messages.getString("error.extensions.fileexist"), path);
        if (!control.addWarning(msg + Messages.getString("error.extensions.fileovr"))) {
          throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
        } else {
          f.delete();
        }
      }
      // Add file
      BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
      fos.write(doc.getFileData());
      fos.flush();
      fos.close();
      // The document records its path only after the data is written, so a failed write leaves the
      // old path in place.
      doc.setDocPath(path);
      return true;
    } catch (IntViewException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new DocumentException(ExceptionType.ERROR,
          Messages.getString("error.extensions.docadd"), e);
    }
  }

  /**
   * Load a document
   *
   * @param doc Document
   * @param control Control interface
   * @return True if succesfull
   * @throws IntViewException IntView Exception
   */
  public synchronized boolean loadDoc(Document doc, DocSaveCntrl control)
      throws IntViewException {
    checkEnv();
    try {
      // Build file path
      String path = doc.getDocPath();
      if (isClientServer(path)) {
        return loadDocClientServer(doc, control, path);
      }
      // Check file to load
      File f = new File(path);
      if (!f.exists()) {
        String msg = String.format("File inesistente\n%s", path);
        // Same contract as in deleteDoc: an accepted warning returns false, a refused one throws.
        if (control.loadWarning(
            String.format("File inesistente\n%s\nContinuare?", path))) {
          return false;
        }
        throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
      }
      if (!f.isFile()) {
        throw new DocumentException(ExceptionType.ERROR,
            String.format(Messages.getString("error.extensions.notafile"), path), null);
      }
      // Load file
      FileInputStream fis = new FileInputStream(f);
      // The buffer size comes from available() and a single read call fills it.
      byte[] b = new byte[fis.available()];
      fis.read(b);
      fis.close();
      doc.setFileData(b);
      return true;
    } catch (IntViewException e) {
      throw e;
    } catch (Exception e) {
      throw new DocumentException(ExceptionType.ERROR,
          Messages.getString("error.extensions.docload"), e);
    }
  }

  /**
   * Check environment
   *
   * @throws IntViewException If document cannot be saved on filesystem
   */
  private void checkEnv() throws IntViewException {
    if (parms == null) {
      throw new DocumentException(ExceptionType.ERROR,
          Messages.getString("error.extensions.docsaveparms"), null);
    }
    // Parameters alone are not enough; filesystem saving must also be switched on.
    if (!parms.isSaveFs()) {
      throw new DocumentException(ExceptionType.ERROR,
          Messages.getString("error.extensions.docsavetype"), null);
    }
  }

  private boolean addDocClientServer(Document doc, DocSaveCntrl control, String path)
      throws Exception {
    DocServerClient client = getDocServerClient(path);
    // The path is rebuilt with the file name and local separators turned into '/', so the remote
    // name and the stored document path use forward slashes.
    path = buildDocPath(doc, false).replace(File.separator, "/");
    String pathr = getDocRemotePath(path);
    // Same overwrite contract as the local branch: the old remote file is deleted only after
    // control accepts.
    if (client.check(pathr)) {
      String msg = String.format(
          Messages.getString("error.extensions.fileexist"), path);
      if (!control.addWarning(msg + Messages.getString("error.extensions.fileovr"))) {
        throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
      } else {
        client.delete(pathr);
      }
    }
    // A false result from write is returned without touching the document's path.
    boolean result = client.write(doc.getFileData(), pathr);
    if (!result) {
      return false;
    }
    doc.setDocPath(path);
    return result;
  }

  private String getDocRemotePath(String path) {
    // a base path ending in / (fs://host:port/) is joined to the name with one more separator
    return path.substring(path.indexOf('/', 6) + 1).replaceFirst("^/+", "");
  }

  private boolean deleteDocClientServer(Document doc, DocSaveCntrl control, String path)
      throws Exception {
    DocServerClient client = getDocServerClient(path);
    String pathr = getDocRemotePath(path);
    return client.delete(pathr);
  }

  private boolean loadDocClientServer(Document doc, DocSaveCntrl control, String path)
      throws IntViewException, IOException {
    DocServerClient client = getDocServerClient(path);
    String pathr = getDocRemotePath(path);
    Path p = client.read(pathr);
    doc.setFileData(Files.readAllBytes(p));
    return true;
  }

  private boolean isClientServer(String path) {
    if (path == null) {
      return false;
    }
    if (path.toLowerCase().startsWith("fs://")) {
      return true;
    }
    return false;
  }

  /**
   * Clients are cached per server (the path up to the first slash after the scheme), so each
   * server gets one client.
   */
  private DocServerClient getDocServerClient(String path) throws IntViewException {
    int i = path.indexOf('/', 5);
    String server = i < 0 ? path : path.substring(0, i);
    // A new client gets the full path of the first request for that server, and later requests for
    // the same server reuse it.
    return docServerClients.computeIfAbsent(server, k -> new DocServerClient(path));
  }
}
