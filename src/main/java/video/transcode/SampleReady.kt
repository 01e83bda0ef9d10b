package video.transcode

import pipeline.EncodedSample

/** An encoded sample, as drainEncoder() hands it to the session. */
class SampleReady(val sample: EncodedSample)
