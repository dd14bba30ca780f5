/*
 * Replaces a file's contents by writing and syncing a temporary file in the target's directory,
 * then moving it onto the target atomically.
 */
package net.galnora.app.chain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The finally step removes the temporary file when writing or moving fails; after a successful
 * move it no longer exists.
 */
public final class AtomicChainFile { private AtomicChainFile(){} public static void write(File target, byte[] data) throws IOException { Path p=target.toPath().toAbsolutePath(); Path dir=p.getParent(); Files.createDirectories(dir); Path tmp=Files.createTempFile(dir,"chain-",".tmp"); try { try(FileOutputStream out=new FileOutputStream(tmp.toFile())){ out.write(data); out.getFD().sync(); } Files.move(tmp,target.toPath(),StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(tmp); } } }
