/*
 * Each job through the start's `run`, against the stand-in server started in this JVM.
 */
import munit.FunSuite

import java.nio.charset.StandardCharsets.UTF_8

/**
 * Every test runs through the same `run` the start uses, against local servers on free ports (port
 * 0); `dir` holds the programs, the served jar and the jar that `update` overwrites.
 */
class CliSuite extends FunSuite:
  private val dir = os.temp.dir()
  /**
   * The three bytes are what both servers hand out on /cli, and the update test compares the
   * replaced jar against them.
   */
  private val served = os.temp(Array[Byte](1, 2, 3), dir = dir)
  private val stub = StubServer.start(0, os.pwd / "stubs" / "examples", served)
  /**
   * This examples folder is never created, so its /examples answers MissingExamples and `list`
   * exits 1.
   */
  private val noExamples = StubServer.start(0, dir / "missing", served)

  override def afterAll(): Unit =
    stub.stop(0)
    noExamples.stop(0)

  /** Answers the exit code and what was printed on stdout. */
  private def cli(args: String*)(using server: com.sun.net.httpserver.HttpServer = stub): (Int, String) =
    val out = java.io.ByteArrayOutputStream()
    val ec = Console.withOut(java.io.PrintStream(out, true, UTF_8))(Console.withErr(java.io.ByteArrayOutputStream()) {
      run(args, s"http://localhost:${server.getAddress.getPort}", dir / "cli.jar")
    })
    (ec, out.toString(UTF_8))

  private def program(text: String) = os.temp(text, dir = dir, prefix = "prog", suffix = ".wacc")

  test("compile writes the assembly beside the working directory") {
    val prog = program("begin\n  skip\nend\n")
    // With no -o the file kind is Derived, so the assembly lands in the working directory under
    // the program's name with ".s", and the finally removes it.
    val asm = os.pwd / prog.last.replace(".wacc", ".s")
    try
      assertEquals(cli(prog.toString)._1, 0)
      // The served listing puts each source line after the target's comment sign and a space, so "
      // skip" becomes "#   skip" under an x86-64 target.
      assert(os.read(asm).contains("#   skip"))
    finally os.remove(asm)
  }

  test("-e runs a server's example, and an unknown one fails") {
    assertEquals(cli("--emulate", "-e", "valid/IO/print/println"), (0, "Hello World!\n"))
    // The server cannot read an unknown example, answers BadServer with a 400, and `run` turns
    // that error into exit code 1.
    assertEquals(cli("-e", "valid/none")._1, 1)
  }

  test("--emulate prints the output, keeps the assembly in -o and exits with the program's code") {
    val out = dir / "out.s"
    val prog = program("begin\n  print \"a\"\n  println \"b\"\n  exit 3\nend\n")
    // The literals of print "a" and println "b" give "ab\n", and `exit 3` becomes the exit code.
    assertEquals(cli("--emulate", "--stdin", "in", "-o", out.toString, prog.toString), (3, "ab\n"))
    assert(os.exists(out))
  }

  test("check reports a syntax error and writes no file") {
    val prog = program("begin\n  skip\n")
    // Without `end` the source fails the begin/end rule, so the answer is exit code 100 with no
    // assembly to write.
    assertEquals(cli("check", prog.toString)._1, 100)
    assert(!os.exists(os.pwd / prog.last.replace(".wacc", ".s")))
  }

  test("a missing input file or a server that is down fails") {
    assertEquals(cli((dir / "missing.wacc").toString)._1, 1)
    // Stopping the server straight after starting it leaves its port refusing connections, which
    // the client reports as ServerDown.
    val down = StubServer.start(0, dir, served)
    down.stop(0)
    assertEquals(cli("list")(using down)._1, 1)
  }

  test("--help succeeds and a bad argument fails") {
    assertEquals(cli("--help")._1, 0)
    assertEquals(cli("prog.txt")._1, 1)
  }

  test("list prints the examples, and fails when the server has none") {
    val (ec, out) = cli("list")
    assertEquals(ec, 0)
    assert(out.contains("└─ 📄 skip.wacc"), out)
    assertEquals(cli("list")(using noExamples)._1, 1)
  }

  test("update replaces the jar with the served one") {
    os.write.over(dir / "cli.jar", "old")
    assertEquals(cli("update")._1, 0)
    assertEquals(os.read.bytes(dir / "cli.jar").toSeq, os.read.bytes(served).toSeq)
  }
