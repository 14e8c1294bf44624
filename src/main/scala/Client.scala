/*
 * The one place that talks to the compiler server: each call sends one HTTP request and answers
 * the decoded body, or the shared.Error that stands for what went wrong.
 */
import io.circe.Decoder
import io.circe.parser.decode
import io.circe.syntax.*
import shared.*

import java.io.IOException
import java.net.{ConnectException, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpResponse.{BodyHandler, BodyHandlers}

/**
 * A client for the server at `server`, e.g. "http://localhost:8080".
 */
class Client(server: String):
  private val http = HttpClient.newHttpClient()

  /** Compiles, checks or emulates a program; a failure answers the server's `CompileError`. */
  def compile(request: Request): Either[Error, Response] =
    val body = HttpRequest.BodyPublishers.ofString(request.asJson.noSpaces)
    json[Response, CompileError](HttpRequest.newBuilder(uri("/compile")).POST(body).build())

  /** The tree of WACC examples the server holds. */
  def examples(): Either[Error, WaccExamples] =
    json[WaccExamples, WaccExamplesError](HttpRequest.newBuilder(uri("/examples")).build())

  /** The bytes of the newest CLI jar. */
  def cli(): Either[Error, Array[Byte]] =
    send(HttpRequest.newBuilder(uri("/cli")).build(), BodyHandlers.ofByteArray()).flatMap { r =>
      if r.statusCode == 200 then Right(r.body)
      else Left(Error.BadClient("downloading the CLI", IOException(s"the server answered ${r.statusCode}")))
    }

  private def uri(path: String) = URI.create(server + path)

  /**
   * Decodes a 200 answer as `A`, and any other as the error `E` that the server sent.
   */
  private def json[A: Decoder, E <: Error: Decoder](request: HttpRequest): Either[Error, A] =
    send(request, BodyHandlers.ofString()).flatMap { r =>
      def parsed[B: Decoder] = decode[B](r.body).left.map(Error.BadClient("decoding the server's answer", _))
      if r.statusCode == 200 then parsed[A] else parsed[E].flatMap(Left(_))
    }

  private def send[B](request: HttpRequest, body: BodyHandler[B]): Either[Error, HttpResponse[B]] =
    try Right(http.send(request, body))
    catch
      case _: ConnectException => Left(Error.ServerDown)
      case e: IOException => Left(Error.BadClient("talking to the server", e))
