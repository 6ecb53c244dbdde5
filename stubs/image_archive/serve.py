#!/usr/bin/env python3
"""Stand-in for the story image archive's server, which is not rebuilt here.

Packs the placeholder stills beside this file (the ones that have no drawable) into a zip and
serves it at R.string.image_archive_url, http://localhost:8765/nekukoi_images.zip, until stopped:

    python3 stubs/image_archive/serve.py
"""
import glob
import http.server
import io
import os
import zipfile

here = os.path.dirname(os.path.abspath(__file__))
buffer = io.BytesIO()
with zipfile.ZipFile(buffer, 'w') as archive:
    for path in sorted(glob.glob(os.path.join(here, '*.png'))):
        archive.write(path, os.path.basename(path))
data = buffer.getvalue()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != '/nekukoi_images.zip':
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header('Content-Type', 'application/zip')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


http.server.HTTPServer(('localhost', 8765), Handler).serve_forever()
