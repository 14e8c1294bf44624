/*
 * The parsing rules that every job rests on, through flags.parse as the start calls it.
 */
import flags.{Commands, FileKind, InFile}
import munit.FunSuite
import shared.{Arch, Flags, OptFlags, OutMode}

import scala.collection.immutable.ArraySeq

/**
 * Each rule is checked on what `flags.parse` answers, without touching any server.
 */
class ParseSuite extends FunSuite:
  private def parse(args: String*) = flags.parse(ArraySeq.from(args))

  /**
   * Only a compile command with `Flags.Compile` passes; a parse error or a check command fails the
   * test at once.
   */
  private def compile(args: String*): (Flags.Compile, InFile, FileKind) = parse(args*) match
    case Right(Commands.Compile(compile: Flags.Compile, inFile, fileKind)) => (compile, inFile, fileKind)
    case other => fail(s"not a compile command: $other")

  test("an input file has the .wacc extension or none") {
    assert(parse("prog.txt").isLeft)
    // A bare name gains ".wacc" and is resolved against the working directory.
    assertEquals(compile("prog")._2, InFile.User(os.pwd / "prog.wacc"))
  }

  test("an example is a sub-path of valid or invalid") {
    // An example path gains ".wacc" too, but stays a sub-path because the server resolves it.
    assertEquals(compile("-e", "valid/basic/skip")._2, InFile.Example(os.sub / "valid" / "basic" / "skip.wacc"))
    assert(parse("-e", "../x").isLeft)
    assert(parse("-e", "other/x").isLeft)
  }

  test("--intel goes with x86 targets only") {
    assert(parse("--target", "arm32", "--intel", "x").isLeft)
    assertEquals(compile("--target", "x86-64", "--intel", "x")._1.target, Arch.Amd64(intel = true))
  }

  test("without --target the host's architecture is read at parse time, with --intel on x86") {
    val host = System.getProperty("os.arch")
    // The os.arch property is shared by the whole JVM, so the finally puts back the host's value
    // for the other tests.
    try
      System.setProperty("os.arch", "x86_64")
      assertEquals(compile("x")._1.target, Arch.Amd64(intel = false))
      assertEquals(compile("--intel", "x")._1.target, Arch.Amd64(intel = true))
      System.setProperty("os.arch", "aarch64")
      assertEquals(compile("x")._1.target, Arch.Arm64)
      assert(parse("--intel", "x").isLeft)
    finally System.setProperty("os.arch", host)
  }

  test("a toggle overrides the optimisation level") {
    // `--Ono-peephole-mul` turns off only peepholeMul and leaves every other O1 setting as it is.
    assertEquals(compile("-O", "1", "--Ono-peephole-mul", "x")._1.opt, OptFlags.O1.copy(peepholeMul = false))
  }

  test("the output options pick the output mode and the file kind") {
    def output(args: String*) =
      // "x" is appended as the input file so that each option list parses as a compile.
      val (compile, _, fileKind) = this.compile(args :+ "x"*)
      (compile.outMode, fileKind)
    val file = FileKind.GivenFile(os.pwd / "f.s")
    assertEquals(output(), (OutMode.Asm, FileKind.Derived))
    assertEquals(output("-o", "f.s"), (OutMode.Asm, file))
    assertEquals(output("--emulate", "--stdin", "in"), (OutMode.Emulate(preserveAsm = false, "in"), FileKind.Temp))
    // Combining -o with --emulate keeps the assembly in that file, and without --stdin the input
    // is empty.
    assertEquals(output("--emulate", "-o", "f.s"), (OutMode.Emulate(preserveAsm = true, ""), file))
  }
