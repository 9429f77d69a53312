package spans

class SpanFactory
