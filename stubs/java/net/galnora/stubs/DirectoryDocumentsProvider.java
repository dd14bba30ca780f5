/*
 * Stands in for Android's documents provider of the phone's shared storage and for the folder picker
 * of the Storage Access Framework (ACTION_OPEN_DOCUMENT_TREE), which PersistentGalnoRaStore reaches
 * through DocumentsContract and ContentResolver. A DocumentsProvider over a java.io.File directory:
 * document ids are "primary:" and the path below that directory ("primary:" is the directory itself,
 * "primary:Documents/GalnoRa" a folder in it). It describes a document, lists a folder's children,
 * opens a file for reading or writing (a file whose owner write bit is off can't be opened for
 * writing, as for a provider that doesn't run as root), and creates a file or folder (a name already
 * taken gets " (1)", " (2)", ... as on a phone). pick() is the picker: the result it hands back for a
 * folder, a tree URI with persistable read and write grants. Robolectric's ContentResolver hands a
 * query to the provider in its pre-O form, which a DocumentsProvider refuses; tests that use this
 * provider run with the Resolver shadow below (@Config(shadows = ...)), which passes it on in the
 * Bundle form as Android's ContentResolver does.
 */
package net.galnora.stubs;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

public final class DirectoryDocumentsProvider extends DocumentsProvider {
    private static final String ROOT = "primary";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private final File base;
    private String authority;

    public DirectoryDocumentsProvider(File base) {
        this.base = base;
    }

    /** Registers a provider over base for authority, with the attributes a documents provider declares. */
    public static DirectoryDocumentsProvider register(String authority, File base) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return ContentProviderController.of(new DirectoryDocumentsProvider(base)).create(info).get();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    /** The picker's result for the folder at path (below the directory): its tree URI and grants. */
    public Intent pick(String path) throws FileNotFoundException {
        String id = ROOT + ":" + path;
        if (!file(id).isDirectory()) throw new FileNotFoundException(path);
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, id))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT + ":")
                .add(Root.COLUMN_TITLE, base.getName()).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File f = file(documentId);
        if (!f.exists()) throw new FileNotFoundException(documentId);
        row(cursor, documentId, f);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentDocumentId);
        Arrays.sort(children);
        for (File f : children) row(cursor, idOf(f), f);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        File f = file(documentId);
        int flags = ParcelFileDescriptor.parseMode(mode);
        if ((flags & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 && !writable(f)) throw new FileNotFoundException("Read-only: " + documentId);
        return ParcelFileDescriptor.open(f, flags);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentDocumentId);
        if (!parent.isDirectory()) throw new FileNotFoundException(parentDocumentId);
        boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
        int dot = dir ? -1 : displayName.lastIndexOf('.');
        String stem = dot > 0 ? displayName.substring(0, dot) : displayName, ext = dot > 0 ? displayName.substring(dot) : "";
        File f = new File(parent, displayName);
        for (int n = 1; f.exists(); n++) f = new File(parent, stem + " (" + n + ")" + ext);
        try {
            if (!(dir ? f.mkdir() : f.createNewFile())) throw new IllegalStateException("Cannot create " + f);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + f, e);
        }
        return idOf(f);
    }

    private void row(MatrixCursor cursor, String id, File f) {
        boolean dir = f.isDirectory();
        int flags = dir ? Document.FLAG_DIR_SUPPORTS_CREATE : writable(f) ? Document.FLAG_SUPPORTS_WRITE : 0;
        String mime = dir ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(f.getName());
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mime != null ? mime : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, dir ? null : f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    private static boolean writable(File f) {
        try {
            return Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (IOException e) {
            return false;
        }
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":")) throw new FileNotFoundException(documentId);
        String path = documentId.substring(ROOT.length() + 1);
        return path.isEmpty() ? base : new File(base, path);
    }

    private String idOf(File f) {
        return ROOT + ":" + base.toPath().relativize(f.toPath());
    }

    /** ContentResolver.query(uri, projection, selection, args, sortOrder) in the Bundle form, as on Android. */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Bundle args = new Bundle();
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
            return query(uri, projection, args, null);
        }
    }
}
