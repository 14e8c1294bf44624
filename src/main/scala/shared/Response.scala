/*
 * Plain data types with derived circe JSON codecs: a Response, bug hunters grouped under string
 * keys, and a recursive tree of example folders and files.
 */
package shared

import io.circe.{Encoder, Decoder}
import cats.data.NonEmptyList

case class Response(out: String, asm: Option[String], ec: Int) derives Encoder, Decoder

case class BugHunters(hunters: Map[String, List[BugHunter]]) derives Encoder, Decoder
case class BugHunter(
    name: String,
    login: String,
    description: String,
    example: Option[String],
    date: String,
    status: String
) derives Encoder, Decoder

enum WaccExamples derives Encoder, Decoder {
  /**
   * Decoding rejects an empty folder, since NonEmptyList needs at least one entry.
   */
  case Folder(name: String, examples: NonEmptyList[WaccExamples])
  case File(name: String, path: String)
}
