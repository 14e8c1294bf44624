/*
 * A stand-in for the remote compiler server, so that the client runs and is tested on this
 * machine. It compiles nothing: a program is "valid" when, with its # comments stripped, it starts
 * with `begin` and ends with `end`; its "assembly" names the target and the optimisations switched
 * on, then carries each source line as a comment; "emulating" it prints the literals of its
 * print/println statements and exits with the value of its `exit N`.
 */
import cats.data.NonEmptyList
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Encoder
import io.circe.parser.decode
import io.circe.syntax.*
import shared.*

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import scala.util.Try

object StubServer:
  /** `StubServer [port] [examples folder] [jar]`: by default 8080, stubs/examples and target/wacc-reference-cli.jar. */
  def main(args: Array[String]): Unit =
    val server = start(
      args.lift(0).fold(8080)(_.toInt),
      os.Path(args.lift(1).getOrElse("stubs/examples"), os.pwd),
      os.Path(args.lift(2).getOrElse("target/wacc-reference-cli.jar"), os.pwd)
    )
    println(s"Stand-in server on http://localhost:${server.getAddress.getPort}")

  /** Serves on `port` of localhost (0 picks a free one) until stopped. */
  def start(port: Int, examples: os.Path, jar: os.Path): HttpServer =
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/compile", ex =>
      val request = decode[Request](String(ex.getRequestBody.readAllBytes, UTF_8)).left.map(e => CompileError.BadServer(e.getMessage))
      json(ex, request.flatMap(compile(examples, _))))
    server.createContext("/examples", ex => json(ex, tree(examples)))
    server.createContext("/cli", ex => reply(ex, 200, os.read.bytes(jar)))
    server.start()
    server

  private def json[E: Encoder, A: Encoder](ex: HttpExchange, answer: Either[E, A]): Unit =
    answer.fold(e => reply(ex, 400, e.asJson.noSpaces.getBytes(UTF_8)), a => reply(ex, 200, a.asJson.noSpaces.getBytes(UTF_8)))

  private def reply(ex: HttpExchange, status: Int, body: Array[Byte]): Unit =
    ex.sendResponseHeaders(status, body.length)
    ex.getResponseBody.write(body)
    ex.close()

  private def compile(examples: os.Path, request: Request): Either[CompileError, Response] =
    val source = request.file match
      case RequestFile.UserProvided(_, body) => Right(body)
      case RequestFile.WaccExample(name) =>
        Try(os.read(examples / os.SubPath(name))).toEither.left.map(_ => CompileError.BadServer(s"no example $name"))
    source.map { text =>
      val code = text.linesIterator.map(_.takeWhile(_ != '#')).mkString("\n").trim
      val (out, asm, ec) =
        if !code.startsWith("begin") || !code.endsWith("end") then ("Syntax error: a program must run from begin to end\n", None, 100)
        else request.flags match
          case _: Flags.Check => ("", None, 0)
          case Flags.Compile(opt, target, OutMode.Asm, _, _) => ("", Some(listing(opt, target, text)), 0)
          case Flags.Compile(opt, target, OutMode.Emulate(keepAsm, _), _, _) =>
            val printed = """\b(println|print)\s+"([^"]*)"""".r.findAllMatchIn(code)
              .map(m => if m.group(1) == "println" then m.group(2) + "\n" else m.group(2)).mkString
            val exit = """\bexit\s+(-?\d+)""".r.findFirstMatchIn(code).fold(0)(_.group(1).toInt)
            (printed, Option.when(keepAsm)(listing(opt, target, text)), exit)
      val verbose = request.flags match
        case Flags.Check(_, verbose) => verbose
        case compile: Flags.Compile => compile.verbose
      Response((if verbose then s"Flags: ${request.flags.asJson.noSpaces}\n" else "") + out, asm, ec)
    }

  private def listing(opt: OptFlags, target: Arch, source: String): String =
    val (comment, name) = target match
      case Arch.Arm32 => ("@", "arm32")
      case Arch.Arm64 => ("//", "arm64")
      case Arch.Amd64(intel) => ("#", if intel then "x86-64 Intel" else "x86-64 AT&T")
    val on = opt.productElementNames.zip(opt.productIterator).collect { case (flag, true) => flag }
    (s"$comment target $name, optimisations: ${on.mkString(", ")}" :: source.linesIterator.map(s"$comment " + _).toList)
      .mkString("", "\n", "\n")

  /** The examples folder as a tree, leaving out empty folders. */
  private def tree(examples: os.Path): Either[WaccExamplesError, WaccExamples] =
    def walk(dir: os.Path): Option[WaccExamples] =
      NonEmptyList.fromList(os.list(dir).toList.flatMap { p =>
        if os.isDir(p) then walk(p) else Some(WaccExamples.File(p.last, p.relativeTo(examples).toString))
      }).map(WaccExamples.Folder(dir.last, _))
    (if os.isDir(examples) then walk(examples) else None).toRight(WaccExamplesError.MissingExamples)
