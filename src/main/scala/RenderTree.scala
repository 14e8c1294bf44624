/*
 * Prints a WaccExamples tree as an indented text diagram with folder and file icons and
 * box-drawing connectors, building the whole string recursively before one println.
 */
import shared.WaccExamples

final val folder = "📁"
final val file = "📄"
final val corner = "└"
final val intersect = "├"
final val horizontal = "─"
final val vertical = "│"

extension (tree: WaccExamples)
  def renderTree(): Unit =
    println(renderTree("", State.Root))

  // Renders this node and its children; `prefix` is the indentation inherited from the parents
  private def renderTree(prefix: String, st: State): String = tree match
    case WaccExamples.File(name, _) => st match
      case State.Root => s"$file $name"
      case State.Last => s"$prefix $corner$horizontal $file $name"
      case State.Else => s"$prefix $intersect$horizontal $file $name"
    case WaccExamples.Folder(name, trees) => st match
      // The root gets no connector, and its children keep the bare prefix; a folder needs at least
      // one child, since init and last require a non-empty list.
      case State.Root => s"$folder $name\n" +
        (trees.init.map(_.renderTree(prefix, State.Else)) :+ trees.last.renderTree(prefix, State.Last))
          .mkString("\n")
      // Nothing follows a last child, so its children get blank padding instead of a vertical bar.
      case State.Last => s"$prefix $corner$horizontal $folder $name\n" +
        (trees.init.map(_.renderTree(prefix ++ "   ", State.Else)) :+ trees.last.renderTree(prefix ++ "   ", State.Last))
          .mkString("\n")
      // A non-last folder carries the vertical bar down past its children; for example, prefix ""
      // becomes " │ ".
      case State.Else => s"$prefix $intersect$horizontal $folder $name\n" +
        (trees.init.map(_.renderTree(s"$prefix $vertical ", State.Else)) :+ trees.last.renderTree(s"$prefix $vertical ", State.Last))
          .mkString("\n")

/**
 * The position a node occupies among its siblings picks its connector.
 */
enum State:
  case Last, Root, Else
