/*
 * Three file choices: Temp, Derived, or GivenFile carrying an os.Path.
 */
package flags

enum FileKind:
  case Temp
  case Derived
  case GivenFile(path: os.Path)
