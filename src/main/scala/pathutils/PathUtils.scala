/*
 * Small helpers for os-lib paths: a decline argument that reads any file path, and a way to set
 * a path's extension.
 */
package pathutils

import cats.syntax.all.*
import com.monovore.decline.Argument

/**
 * Reads an absolute path as an [[os.Path]], a path without ".." as an [[os.SubPath]], and any
 * other relative path as an [[os.RelPath]].
 */
given Argument[os.FilePath] =
  Argument.from("path")(s => Either.catchNonFatal(os.FilePath(s)).leftMap(_.getMessage).toValidatedNel)

/** Sets or replaces the extension of the last segment: `valid/basic/skip` becomes `valid/basic/skip.wacc`. */
extension (p: os.SubPath) def withExt(ext: String): os.SubPath = p / os.up / s"${p.baseName}.$ext"

/** Sets or replaces the extension of the last segment: `/tmp/prog` becomes `/tmp/prog.s`. */
extension (p: os.Path) def withExt(ext: String): os.Path = p / os.up / s"${p.baseName}.$ext"
