package shared

case class Request(flags: Flags, file: RequestFile) derives io.circe.Encoder, io.circe.Decoder

enum RequestFile derives io.circe.Encoder, io.circe.Decoder {
  /**
   * Carries the full source text itself; the filename may be absent.
   */
  case UserProvided(filename: Option[String], body: String)
  /**
   * Names an example file only, so no source body travels.
   */
  case WaccExample(filename: String)
}
